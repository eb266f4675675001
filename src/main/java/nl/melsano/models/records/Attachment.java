/*
 * Serializable record of an image attachment: its status and timestamps, its project, its parent
 * record by type, guid and iso id, and the image itself carried as Base64 text with a name.
 */
package nl.melsano.models.records;

import java.io.Serializable;

public final class Attachment implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String status;
    public long createdAt;
    public long updatedAt;
    public String projectRmtDbName;
    public String projectRecordGuid;
    public String parentType;
    public String parentRecordGuid;
    public int parentIsoIdt;
    public String attachmentKey;
    public String attachmentType;
    public String description;
    public String imageBase64;
    public String imageName;
}
