package nl.melsano.models.session;

/**
 * Object encapsulating a particular mode and its associated argument
 */
public final class Command {

    // Enums - begin
    /*################################################################################################################*/

    /**
     * Type collection of supported modes
     */
    public enum Mode {
        START,
        STOP;
    }

    // Enums - end
    /*################################################################################################################*/

    // Fields - begin
    /*################################################################################################################*/

    /**
     * Mode property
     */
    public Mode mode;

    /**
     * Argument property
     */
    public String argument;

    // Fields - end
    /*################################################################################################################*/

    // Constructors - begin
    /*################################################################################################################*/

    /**
     * Creates a command object with a mode and no argument
     *
     * @param mode mode of the resulting object
     */
    public Command(Mode mode) {
        // The argument field stays null with this constructor, so code reading argument must
        // handle null.
        this.mode = mode;
    }

    /**
     * Creates a command object with a mode and argument
     *
     * @param mode      mode of the resulting object
     * @param arguments argument of the resulting object
     */
    public Command(Mode mode, String arguments) {
        // The single argument string is stored as given: it is not split, trimmed or checked, and
        // null is accepted.
        this.mode = mode;
        this.argument = arguments;
    }

    // Constructors - end
    /*################################################################################################################*/

}
