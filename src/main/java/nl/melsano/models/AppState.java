/*
 * Holds the app's navigation state: the active screen and the selected employee, project,
 * workfolder and finding. It is Serializable, so it can be saved and restored whole, and any
 * non-null record it holds must be serializable as well.
 */
package nl.melsano.models;

import java.io.Serializable;

import nl.melsano.models.records2.EmployeeRecord;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.models.records2.PunchRecord;
import nl.melsano.models.records2.WorkfolderRecord;

public final class AppState implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Screen {
        PROJECTS,
        WORKFOLDERS,
        WORKFOLDER_ITEMS,
        WORKFOLDER_ATTACHMENTS,
        WORKFOLDER_ATTACHMENTS_FOR_FINDINGS,
        WORKFOLDER_FINDINGS
    }

    public Screen activeFragment;
    public EmployeeRecord selectedEmployee;
    public ProjectRecord selectedProject;
    public WorkfolderRecord selectedWorkfolder;
    public PunchRecord selectedWorkfolderFinding;
}
