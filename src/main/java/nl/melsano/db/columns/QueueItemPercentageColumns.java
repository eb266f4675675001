/*
 * Lists the column names of a queued percentage change, holding old and new percentage plus
 * status; QueueWorkfolderItemsPercentageDao maps each of them to a WorkItem field.
 */
package nl.melsano.db.columns;

public interface QueueItemPercentageColumns {
    String[] columns = {
            "id",
            "project_record_guid",
            "project_rmt_db_name",
            "record_guid",
            "old_percentage",
            "new_percentage",
            "item_type",
            "connections",
            "status",
            "updated_at",
            "created_at",
            "itemDescription",
            "filePath",
            "tableName"
    };
}
