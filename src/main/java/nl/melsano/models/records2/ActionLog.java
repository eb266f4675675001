package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * table record object
 */
public final class ActionLog implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Action log record fields - begin
    /*################################################################################################################*/

    /**
     * affected table
     */
    @SerializedName("TableName")
    public String tableName;

    /**
     * action type
     */
    @SerializedName("action")
    public String action;

    /**
     * type
     */
    @SerializedName("item-type")
    public String itemType;

    /**
     * type description
     */
    @SerializedName("item-type-des")
    public String itemTypeDes;

    /**
     * short type description
     */
    @SerializedName("item-type-des-short")
    public String itemTypeDesShort;

    /**
     * description
     */
    @SerializedName("action-details")
    public String actionDetails;

    /**
     * project row ID
     */
    public String projectRecordGuid;

    /**
     * project database name
     */
    public String projectRmtDbName;

    // Action log record fields - end
    /*################################################################################################################*/

}
