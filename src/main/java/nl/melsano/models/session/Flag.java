package nl.melsano.models.session;

/**
 * Object holding a single flag
 */
public final class Flag {

    /**
     * Flag
     */
    private boolean enabled;

    // Constructors - begin
    /*################################################################################################################*/

    /**
     * Initializes a flag object with an initial value
     *
     * @param enabled initial value to be set for the flag
     */
    public Flag(boolean enabled) {
        // There is no default here; the caller's value is stored, unlike EnabledFlag, which starts
        // enabled.
        this.enabled = enabled;
    }

    // Constructors - end
    /*################################################################################################################*/

}
