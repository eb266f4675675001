/*
 * Lists the column names of a queued punch item upload that also carries record_guid, placed
 * between parent_record_guid and file_store_path.
 */
package nl.melsano.db.columns;

public interface QueueSetPunchItemUploadColumns {
    String[] columns = {
            "id",
            "project_rmt_db_name",
            "project_record_guid",
            "punchitem_attachment_key",
            "punchitem_description",
            "parent_type",
            "parent_iso_idt",
            "parent_record_guid",
            "record_guid",
            "file_store_path",
            "status",
            "created_at",
            "updated_at"
    };

}
