package nl.melsano.models.session;

import nl.melsano.db.DatabaseManager;

/**
 * Update status of a project
 */
public final class ProjectUpdateStatus {

    /**
     * Project row ID property
     */
    public String projectRecordGuid;

    /**
     * Status property
     */
    public String status;

    // Methods - begin
    /*################################################################################################################*/

    /**
     * Passes the status on to the projects store if the project row ID is non-empty and the status is set
     */
    public final void submit() {
        // An empty row ID is skipped as well as a null one, but an empty status is still saved;
        // only a null status is turned away.
        if (projectRecordGuid != null && !projectRecordGuid.isEmpty() && status != null) {
            // Both fields are public and are read only when submit() runs, so they must be set
            // before the call.
            DatabaseManager.projects.updateStatus(projectRecordGuid, status);
        }
    }

    // Methods - end
    /*################################################################################################################*/

}
