/*
 * Lists the three columns of a key-value store, including an update time.
 */
package nl.melsano.db.columns;

public interface KeyValueColumns {
    String[] columns = {"key", "value", "updated_at"};
}
