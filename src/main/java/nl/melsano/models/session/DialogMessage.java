package nl.melsano.models.session;

/**
 * Message to be shown to the user, with the kind of dialog that shows it
 */
public final class DialogMessage {

    // Constants - begin
    /*################################################################################################################*/

    /**
     * Kinds of message dialog, passed as the kind of a message
     */
    public static final class DialogMessageType {

        /**
         * Plain information
         */
        public static final int DEFAULT = 0;

        /**
         * An action succeeded
         */
        public static final int SUCCESS = 1;

        /**
         * An action failed
         */
        public static final int FAIL = 2;

        /**
         * Something went wrong
         */
        public static final int ERROR = 3;

        /**
         * Private, so this holder of constants is never instantiated.
         */
        private DialogMessageType() {
        }
    }

    // Constants - end
    /*################################################################################################################*/

    // Fields - begin
    /*################################################################################################################*/

    /**
     * Kind property, one of the DialogMessageType constants
     */
    public int kind;

    /**
     * Message property
     */
    public String message;

    // Fields - end
    /*################################################################################################################*/

    // Constructors - begin
    /*################################################################################################################*/

    /**
     * Creates a message of a particular kind
     *
     * @param kind    one of the DialogMessageType constants
     * @param message text to be shown
     */
    public DialogMessage(int kind, String message) {
        // kind is not checked, so a value outside 0 to 3 is stored as given.
        this.kind = kind;
        // The message is stored as passed, null included.
        this.message = message;
    }

    // Constructors - end
    /*################################################################################################################*/

}
