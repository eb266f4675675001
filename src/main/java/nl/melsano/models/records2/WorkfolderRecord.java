package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * workfolder table record object
 */
public final class WorkfolderRecord implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Workfolder record fields - begin
    /*################################################################################################################*/

    /**
     * workfolder row ID
     */
    @SerializedName("RecordGuid")
    public String recordGuid;

    /**
     * workfolder number attributed to linked drawing
     */
    @SerializedName("iso-idt")
    public int isoIdt;

    /**
     * workfolder description
     */
    @SerializedName("workfolder-des")
    public String workfolderDes;

    /**
     * workfolder percentage value
     */
    @SerializedName("progperc")
    public Double percentage;

    /**
     * workfolder extra search field
     */
    @SerializedName("ExtraSearch")
    public String extraSearch;

    /**
     * workfolder sorting sequence
     */
    @SerializedName("sort-seq")
    public int sortSeq;

    /**
     * Whether the items of this workfolder are always retrieved online
     */
    @SerializedName("AlwaysGetItemsOnline")
    public boolean alwaysGetItemsOnline;

    /**
     * number of findings associated with the workfolder
     */
    @SerializedName("NumberOfPunchitems")
    public String numberOfFindings;

    /**
     * Whether the workfolder is activated
     */
    private boolean isActivated;

    /**
     * Whether the workfolder has items
     */
    @SerializedName("HasItems")
    private boolean hasItems;

    /**
     * linked drawing label for UI representation
     */
    @SerializedName("LabelAttachment")
    public String attachmentLabel;

    /**
     * linked drawing version number
     */
    @SerializedName("VersionNumAttachment")
    public int attachmentVersion;

    /**
     * linked drawing record global unique identifier
     */
    @SerializedName("RecordGuidAttachment")
    public String attachmentRecordGuid;

    /**
     * Number of Attachments associated with this workfolder
     */
    @SerializedName("NumberOfAttachments")
    public int numberOfAttachments;

    /**
     * workfolder record delete state
     */
    @SerializedName("Deleted")
    public boolean deleted;

    /**
     * Date/time on which items were updated
     */
    public String itemsUpdatedAt;

    /**
     * ROW-ID of the project that links to this workfolder
     */
    public String projectRecordGuid;

    /**
     * RmtDbName of the project that links to this workfolder
     */
    public String projectRmtDbName;

    /**
     * attachment download status
     */
    public int attachmentDownloadStatus;

    /**
     * self-reported moment of update
     */
    public long selfUpdatedAt;

    /**
     * internally allocated row ID
     */
    public long rowId;

    // Workfolder record fields - end
    /*################################################################################################################*/

}
