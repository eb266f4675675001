/*
 * Lists the column names of a project sync record as one string array, starting with rowid and
 * covering update times, attachment download progress, activation, deletion and users.
 */
package nl.melsano.db.columns;

public interface ProjectSyncColumns {
    String[] columns = {"rowid",
            "record_guid",
            "num",
            "name",
            "rmt_db_name",
            "sort_seq",
            "workfolders_updated_at_datetime",
            "items_updated_at_datetime",
            "attachment_download_status",
            "attachment_download_percentage",
            "attachment_download_total",
            "attachment_download_completed",
            "attachment_download_failed",
            "is_activated",
            "update_status",
            "deleted",
            "users"};
}
