package nl.melsano.models.records2;

import java.io.Serializable;

/**
 * table object representing an attachment association
 */
public final class AttachmentLink implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Attachment link fields - begin
    /*################################################################################################################*/

    /**
     * Parent row ID
     */
    public String parentRecordGuid;

    /**
     * Attachment row ID
     */
    public String attachmentRecordGuid;

    /**
     * Parent type
     */
    public String parentType;

    /**
     * File URI
     */
    public String fileUri;

    /**
     * File path
     */
    public String filePath;

    /**
     * Version number
     */
    public Integer versionNum;

    /**
     * Record delete state
     */
    public boolean deleted;

    /**
     * Attachment record project
     */
    public String projectRecordGuid;


    // Attachment link fields - end
    /*################################################################################################################*/

}
