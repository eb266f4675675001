package nl.melsano.models.records2;

import com.google.gson.annotations.SerializedName;

/**
 * An individual filter criterion
 */
public final class FilterCriterion {

    /**
     * Filter label
     */
    @SerializedName("FilterLabel")
    public String label;

    /**
     * Filter type
     */
    @SerializedName("FilterType")
    public String type;

    /**
     * Filter value
     */
    @SerializedName("FilterValue")
    public String value;

}
