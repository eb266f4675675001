package nl.melsano.models.session;

/**
 * Object containing a string with an associated priority value
 */
public final class Tag {

    // Fields - begin
    /*################################################################################################################*/

    /**
     * Text property
     */
    public String text;

    /**
     * Priority property
     */
    public int priority;

    // Fields - end
    /*################################################################################################################*/

    // Constructors - begin
    /*################################################################################################################*/

    /**
     * Default constructor
     */
    public Tag() {
        // These are the values the fields would get anyway; text stays null, so callers must check
        // it before use.
        this.text = null;
        this.priority = 0;
    }

    /**
     * Creates a tag object with a specified text and priority
     *
     * @param text     text of the chosen tag
     * @param priority priority of the chosen tag
     */
    public Tag(String text, int priority) {
        // No range is enforced on priority, so zero and negative values are kept as passed.
        this.text = text;
        this.priority = priority;
    }

    // Constructors - end
    /*################################################################################################################*/

}
