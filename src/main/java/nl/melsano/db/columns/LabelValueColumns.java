/*
 * Lists the label, type and value columns as one string array.
 */
package nl.melsano.db.columns;

public interface LabelValueColumns {
    String[] columns = {
            "label",
            "type",
            "value"
    };
}
