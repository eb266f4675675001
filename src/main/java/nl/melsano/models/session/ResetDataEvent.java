package nl.melsano.models.session;

/**
 * Notice that a kind of locally stored data has been reset
 */
public final class ResetDataEvent {

    // Enums - begin
    /*################################################################################################################*/

    /**
     * Type collection of data that can be reset
     */
    public enum ResetType {
        /**
         * ALL is its own constant, not a mix of the others, so a switch over the type must handle
         * it as well as the single kinds.
         */
        PROJECTS,
        WORKFOLDERS,
        WORKFOLDER_ITEMS,
        ALL,
        ATTACHMENTS;
    }

    // Enums - end
    /*################################################################################################################*/

    // Fields - begin
    /*################################################################################################################*/

    /**
     * Type property
     */
    public ResetType type;

    // Fields - end
    /*################################################################################################################*/

    // Constructors - begin
    /*################################################################################################################*/

    /**
     * Creates a reset notice for a type of data
     *
     * @param type type of the data that was reset
     */
    public ResetDataEvent(ResetType type) {
        // type is not checked, so a null type is stored as given.
        this.type = type;
    }

    // Constructors - end
    /*################################################################################################################*/

}
