package nl.melsano.models.records2;

import java.io.Serializable;

/**
 * table object representing the search index
 */
public final class SearchIndex implements Serializable {

    /**
     * ID of the serialized version of this object
     */
    private static final long serialVersionUID = 1L;

    // Search index table fields - begin
    /*################################################################################################################*/

    /**
     * Row ID
     */
    public String recordGuid;

    /**
     * Search object
     */
    public String search;

    /**
     * Data object
     */
    public String data;

    /**
     * rowId
     */
    public long rowId;

    /**
     * Project RmtDbName
     */
    public String projectRmtDbName;

    // Search index table fields - end
    /*################################################################################################################*/

}
