package nl.melsano.models.session;

import nl.melsano.db.DatabaseManager;

/**
 * Basic string submission
 */
public final class Submission {

    /**
     * Key property
     */
    public String key;

    /**
     * Value property
     */
    public String value;

    // Methods - begin
    /*################################################################################################################*/

    /**
     * Passes the key-value pair on to the projects store if the key is non-empty and the value is set
     */
    public final void submit() {
        // An empty key is skipped as well as a null one, but an empty string value is still saved;
        // only a null value is turned away.
        if (key != null && !key.isEmpty() && value != null) {
            DatabaseManager.projects.updateStatus(key, value);
        }
    }

    // Methods - end
    /*################################################################################################################*/

}
