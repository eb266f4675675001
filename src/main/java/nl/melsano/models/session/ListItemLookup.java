package nl.melsano.models.session;

import java.util.ArrayList;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.records2.ItemRecord;

/**
 * Item lookup request for a set of record global unique identifiers
 */
public final class ListItemLookup {

    /**
     * Item's record global unique identifier
     */
    private String recordGuid;

    /**
     * Items' record global unique identifiers
     */
    private ArrayList<String> recordGuids;

    // Methods - begin
    /*################################################################################################################*/

    /**
     * Creates an item lookup request using the provided values
     * that refer to a set of items for which the records can be looked up
     *
     * @param recordGuids record global unique identifiers of the items
     */
    public ListItemLookup(ArrayList<String> recordGuids) {
        // The caller's list reference is kept, not copied, so later changes to that list show up
        // in getItems.
        this.recordGuids = recordGuids;
    }

    /**
     * Retrieves an item record relating to a single record global unique identifier
     *
     * @return table record item object
     */
    public final ItemRecord getItem() {
        return DatabaseManager.workfolderItems.findItemByGuid(recordGuid);
    }

    /**
     * Retrieves the item records for all known record global unique identifiers
     *
     * @return list of found table record item objects
     */
    public final ArrayList<ItemRecord> getItems() {
        // Always returns a list and never null; it is empty when the guid list is null or empty.
        ArrayList<ItemRecord> itemRecords = new ArrayList<>();
        try {
            if (recordGuids != null && recordGuids.size() > 0) {
                for (String recordGuid : recordGuids) {
                    // Guids without a matching record are skipped, so the result can be shorter
                    // than the input while keeping input order.
                    ItemRecord itemRecord = DatabaseManager.workfolderItems.findItemByGuid(recordGuid);
                    if (itemRecord != null) {
                        itemRecords.add(itemRecord);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop but keeps the records found so far, so a partial list
            // can be returned with no error for the caller.
            e.printStackTrace();
        }
        return itemRecords;
    }

    // Methods - end
    /*################################################################################################################*/

}
