/*
 * Serializable record of a file attachment. It links a project and a parent record, has its own
 * record guid, and points to a stored file path instead of embedding the data.
 */
package nl.melsano.models.records;

import java.io.Serializable;

public final class FileAttachment implements Serializable {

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
    public String recordGuid;
    public String attachmentKey;
    public String description;
    public String fileStorePath;
}
