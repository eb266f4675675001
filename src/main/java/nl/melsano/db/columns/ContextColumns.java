/*
 * Lists the column names of a context record, including its fl2 display settings and a read-only
 * flag, as one string array.
 */
package nl.melsano.db.columns;

public interface ContextColumns {
    String[] columns = {
            "project_recordguid",
            "project_rmtdbname",
            "code",
            "description",
            "get_api_procedure",
            "fl2_show",
            "fl2_column_headers",
            "fl2_width_percentage",
            "read_only"
    };
}
