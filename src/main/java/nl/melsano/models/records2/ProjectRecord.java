package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * project table record object
 */
public final class ProjectRecord implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Project record fields - begin
    /*################################################################################################################*/

    /**
     * project row ID
     */
    @SerializedName("RecordGuid")
    public String recordGuid;

    /**
     * internally allocated row ID
     */
    public long rowId;

    /**
     * project number
     */
    @SerializedName("project-num")
    public int num;

    /**
     * project name
     */
    @SerializedName("project-nam")
    public String name;

    /**
     * project sort order
     */
    @SerializedName("sort-seq")
    public int sortSeq;

    /**
     * project database name
     */
    @SerializedName("rmt-db-name")
    public String rmtDbName;

    /**
     * user name
     */
    @SerializedName("User")
    public String user;

    /**
     * Date/time on which workfolders were last updated
     */
    public String workfoldersUpdatedAt;

    /**
     * Date/time on which items were last updated
     */
    public String itemsUpdatedAt;

    /**
     * Project update status
     */
    public String updateStatus;

    /**
     * Project record delete state
     */
    @SerializedName("Deleted")
    public boolean deleted;

    /**
     * attachment download completion percentage
     */
    public double attachmentDownloadPercentage;

    /**
     * number of completed attachment downloads
     */
    public int attachmentDownloadCompleted;

    /**
     * total number of attachments to download
     */
    public int attachmentDownloadTotal;

    /**
     * number of failed attachment downloads
     */
    public int attachmentDownloadFailed;

    /**
     * status of the attachment download process
     */
    public int attachmentDownloadStatus;

    /**
     * whether the project is activated
     */
    public boolean isActivated;

    // Project record fields - end
    /*################################################################################################################*/

}
