/*
 * Lists the columns of a search row, from rowid to the extra_search text.
 */
package nl.melsano.db.columns;

public interface SearchDataColumns {
    String[] columns = {
            "rowid",
            "project_rmtdbname",
            "recordguid",
            "data_row",
            "extra_search"
    };
}
