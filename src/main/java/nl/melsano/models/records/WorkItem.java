/*
 * Serializable work item of a project. It records a percentage change as old and new values, along
 * with connections, file path, type, description, table name, status and timestamps.
 */
package nl.melsano.models.records;

import java.io.Serializable;

public final class WorkItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String status;
    public long createdAt;
    public long updatedAt;
    public String projectRecordGuid;
    public String projectRmtDbName;
    public String recordGuid;
    public int oldPercentage;
    public int newPercentage;
    public String connections;
    public String filePath;
    public String itemType;
    public String itemDescription;
    public String tableName;
}
