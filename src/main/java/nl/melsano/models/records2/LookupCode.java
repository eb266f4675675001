package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A lookup code table record
 */
public final class LookupCode implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Label record fields - begin
    /*################################################################################################################*/

    /**
     * mapped project record row ID
     */
    public String projectRecordGuid;

    /**
     * mapped project database name
     */
    public String projectRmtDbName;

    /**
     * lookup code
     */
    @SerializedName("code")
    public String code;

    /**
     * lookup code description
     */
    @SerializedName("description")
    public String description;

    /**
     * API procedure that relates to the lookup code
     */
    @SerializedName("getAPIProcedure")
    public String apiProcedure;

    /**
     * read-only state
     */
    @SerializedName("ReadOnly")
    public String readOnly;

    /**
     * field columns to show
     */
    @SerializedName("FieldListToShow")
    public String fieldListToShow;

    /**
     * column headers of the fields to show
     */
    @SerializedName("FieldListToShowColumnHeaders")
    public String fieldListToShowColumnHeaders;

    /**
     * width percentages of the fields to show
     */
    @SerializedName("FieldListToShowWidthPercentage")
    public String fieldListToShowWidthPercentage;

    // Label record fields - end
    /*################################################################################################################*/

    // Methods - begin
    /*################################################################################################################*/

    /**
     * @return code with spaces trimmed from both ends
     */
    public final String getTrimmedCode() {
        // String.valueOf turns a null code into the text "null", so the result is never null and a
        // missing code cannot be told from a literal "null". trim strips characters up to U+0020
        // from both ends, so " AB " gives "AB".
        return String.valueOf(this.code).trim();
    }

    /**
     * @return description with spaces trimmed from both ends
     */
    public final String getTrimmedDescription() {
        // Null is handled the same way as the code: a missing description yields the text "null",
        // so check the field itself when an absent value matters.
        return String.valueOf(this.description).trim();
    }

    // Methods - end
    /*################################################################################################################*/

}
