/*
 * Lists the column names of an item type record, ending with a TableName column, as one string
 * array.
 */
package nl.melsano.db.columns;

public interface ItemTypeColumns {
    String[] columns = {
            "project_record_guid",
            "project_rmt_rb_name",
            "item_type",
            "item_type_des",
            "item_type_des_short",
            "action",
            "action_details",
            "TableName"
    };
}
