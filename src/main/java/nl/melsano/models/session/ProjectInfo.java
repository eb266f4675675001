package nl.melsano.models.session;

/**
 * Name and number of the project chosen in the projects list
 */
public final class ProjectInfo {

    // Fields - begin
    /*################################################################################################################*/

    /**
     * Project name property
     */
    public String projectName;

    /**
     * Project number property
     */
    public int projectNum;

    // Fields - end
    /*################################################################################################################*/

    // Constructors - begin
    /*################################################################################################################*/

    /**
     * Default constructor
     */
    public ProjectInfo() {
        // These are the values the fields would get anyway; projectName stays null, so callers must check
        // it before use.
        this.projectName = null;
        // The other constructor also accepts 0, so a projectNum of 0 does not show that no project
        // was chosen.
        this.projectNum = 0;
    }

    /**
     * Creates a project info object with a specified name and number
     *
     * @param projectName name of the chosen project
     * @param projectNum  number of the chosen project
     */
    public ProjectInfo(String projectName, int projectNum) {
        // No range is enforced on projectNum, so zero and negative values are kept as passed.
        this.projectName = projectName;
        this.projectNum = projectNum;
    }

    // Constructors - end
    /*################################################################################################################*/

}
