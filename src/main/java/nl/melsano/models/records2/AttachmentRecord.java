package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * attachment table record object
 */
public final class AttachmentRecord implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Attachment record fields - begin
    /*################################################################################################################*/

    /**
     * attachment row ID
     */
    @SerializedName("RecordGuid")
    public String recordGuid;

    /**
     * attachment name
     */
    @SerializedName("attachment-filename")
    public String attachmentFilename;

    /**
     * attachment number
     */
    @SerializedName("attachment-num")
    public Integer attachmentNum;

    /**
     * attachment sequence
     */
    @SerializedName("attachment-seq")
    public Integer attachmentSeq;

    /**
     * attachment type
     */
    @SerializedName("attachment-type")
    public String attachmentType;

    /**
     * attachment description
     */
    @SerializedName("attachment-des")
    public String attachmentDes;

    /**
     * attachment filesize
     */
    @SerializedName("attachment-filesize")
    public Integer attachmentFilesize;



    /**
     * table-specific version number
     */
    @SerializedName("VersionNum")
    public Integer versionNum;

    /**
     * record deleted
     */
    @SerializedName("Deleted")
    public boolean deleted;

    /**
     * project row ID
     */
    public String projectRecordGuid;

    /**
     * name of the remote database that corresponds to this project
     */
    public String projectRmtDbName;

    /**
     * attachment parent record row ID
     */
    public String parentRecordGuid;


    // Attachment record fields - end
    /*################################################################################################################*/

    // Methods - begin
    /*################################################################################################################*/

    /**
     * @return attachment name with whitespaces trimmed from both ends
     */
    public final String getTrimmedFilename() {
        // String.valueOf turns a null filename into the text "null", so this never returns null
        // and a missing filename comes back as "null" rather than empty. trim removes characters
        // up to U+0020, including tabs and newlines, from both ends only, so "  plan.pdf \n"
        // becomes "plan.pdf" while inner spaces stay.
        return String.valueOf(this.attachmentFilename).trim();
    }

    // Methods - end
    /*################################################################################################################*/

}
