/*
 * Lists the column names of a queued user statistics row tied to a project and a date.
 */
package nl.melsano.db.columns;

public interface QueueUserStatisticsColumns {
    String[] columns = {
        "id",
        "username",
        "project_rmt_db_name",
        "project_record_guid",
        "project_record_num",
        "project_date",
        "status",
        "created_at",
        "updated_at"
    };
}
