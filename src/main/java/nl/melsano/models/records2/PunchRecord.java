package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * finding (punch) table record object
 */
public final class PunchRecord implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Punch record fields - begin
    /*################################################################################################################*/

    /**
     * finding row ID
     */
    @SerializedName("RecordGuid")
    public String recordGuid;

    /**
     * finding record date/time of opening
     */
    @SerializedName("date-in")
    public String dateIn;

    /**
     * finding record date/time of closing
     */
    @SerializedName("date-out")
    public String dateOut;

    /**
     * sequential number associated with parent item
     */
    @SerializedName("iso-idt")
    public Integer parentIsoIdt;

    /**
     * Parent item record row ID
     */
    public String parentRecordGuid;

    /**
     * project
     */
    public String projectRecordGuid;

    /**
     * project database name
     */
    public String projectRmtDbName;

    /**
     * findings record remarks
     */
    @SerializedName("remarks")
    public String remarks;

    /**
     * findings record punch description
     */
    @SerializedName("punch-des")
    public String punchDes;

    /**
     * findings record number
     */
    @SerializedName("punch-num")
    public Integer punchNum;

    /**
     * punch solution
     */
    @SerializedName("solution")
    public String solution;

    /**
     * findings record list of attachment row IDs
     */
    @SerializedName("RecordGuidListAttachments")
    public String recordGuidListAttachments;


    // Punch record fields - end
    /*################################################################################################################*/

}
