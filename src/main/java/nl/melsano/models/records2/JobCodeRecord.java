package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * JobCode table record object
 */
public final class JobCodeRecord implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // JobCode record fields - begin
    /*################################################################################################################*/

    /**
     * JobCode row ID
     */
    @SerializedName("RecordGuid")
    private String recordGuid;

    /**
     * jobcode sorting order
     */
    @SerializedName("sort-seq")
    private int sortSeq;

    /**
     * job code description
     */
    @SerializedName("JobCode-des")
    private String jobCodeDesc;

    /**
     * job code value
     */
    @SerializedName("JobCode")
    public String jobCode;

    // JobCode record fields - end
    /*################################################################################################################*/

}
