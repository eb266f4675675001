/*
 * Serializable project record holding the remote database name, number, question text, user,
 * status, timestamps and URL.
 */
package nl.melsano.models.records;

import java.io.Serializable;

public final class ProjectRecord implements Serializable {
    public long id;
    public String projectRmtDbName;
    public String questionText;
    public String projectNumber;
    public String user;
    public String status;
    public long createdAt;
    public long updatedAt;
    public String projectURL;
}
