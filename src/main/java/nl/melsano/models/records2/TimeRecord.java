package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * table record object
 */
public final class TimeRecord implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Time record fields - begin
    /*################################################################################################################*/

    /**
     * row ID
     */
    @SerializedName("RecordGuid")
    private String recordGuid;

    /**
     * sorting sequence
     */
    @SerializedName("sort-seq")
    private int sortSeq;

    /**
     * JobCode
     */
    @SerializedName("JobCode")
    public String jobCode;

    /**
     * empl-cde
     */
    @SerializedName("empl-cde")
    private String emplCode;

    /**
     * Time approved hours
     */
    @SerializedName("time-approved")
    public double timeApproved;

    /**
     * Timecard workday
     */
    @SerializedName("WorkDay")
    public String workDay;

    // Time record fields - end
    /*################################################################################################################*/

}
