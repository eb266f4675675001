package nl.melsano.models.session;

/**
 * Object holding a single flag
 */
public final class PercentageChangeTickEvent {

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
    public PercentageChangeTickEvent(boolean enabled) {
        // There is no default here; the caller's value is stored, unlike WorkfolderAttachmentsRefreshEvent, which starts
        // enabled.
        this.enabled = enabled;
    }

    // Constructors - end
    /*################################################################################################################*/

}
