/*
 * Serializable time entry tying a date and username to a project, identified by guid, remote
 * database name and number, along with status and timestamps.
 */
package nl.melsano.models.records;

import java.io.Serializable;

public final class TimeEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String status;
    public long createdAt;
    public long updatedAt;
    public String projectRecordGuid;
    public String projectRmtDbName;
    public int projectNum;
    public String date;
    public String username;
}
