package nl.melsano.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a navigation or percentage command, given either as JSON or as a fixed-width string.
 */

public final class ActionCommand {
    public String itemCode;
    public int isoIdt;
    public int kind;

    /**
     * The input can be JSON or a regular string. It checks for JSON first; if that fails it
     * reads a 4-character action, a 5-digit id and the item code from the string.
     */
    public ActionCommand(String commandInput) {
        String commandType;
        try {
            JSONObject json = new JSONObject(commandInput);
            // JSON missing any of the three keys is UNKNOWN; the other fields keep their defaults.
            if (!(json.has("action") && json.has("iso-idt") && json.has("item-cde"))) {
                this.kind = Kind.UNKNOWN;
                return;
            }
            commandType = json.getString("action");
            this.isoIdt = Integer.valueOf(json.getString("iso-idt"));
            this.itemCode = json.getString("item-cde");
        }
        catch (JSONException | NumberFormatException exception) {
            try {
                // Fixed-width form: characters 0-3 are the action, 4-8 the id, the rest the item
                // code. For example, "NAVI00042AB1" gives NAVI, 42 and "AB1". Input that is too
                // short or non-numeric becomes UNKNOWN.
                commandType = commandInput.substring(0, 4);
                this.isoIdt = Integer.valueOf(commandInput.substring(4, 9));
                this.itemCode = commandInput.substring(9);
            }
            catch (Exception e2) {
                this.kind = Kind.UNKNOWN;
                return;
            }
        }
        // Both the JSON names and the 4-character codes are matched. "0%" can only come from JSON,
        // since the fixed-width action is always 4 characters.
        switch (commandType) {
            case "navigation":
                this.kind = Kind.NAVIGATION;
                break;
            case "NAVI":
                this.kind = Kind.NAVIGATION;
                break;
            case "100%":
                this.kind = Kind.HUNDRED_PERCENT;
                break;
            case "0%":
                this.kind = Kind.ZERO_PERCENT;
                break;
            case "000%":
                this.kind = Kind.ZERO_PERCENT;
                break;
            default:
                this.kind = Kind.UNKNOWN;
                break;
        }
    }

    public static final class Kind {
        public static final int UNKNOWN = 1;
        public static final int NAVIGATION = 2;
        public static final int HUNDRED_PERCENT = 3;
        public static final int ZERO_PERCENT = 4;

        private static final int[] ALL_KINDS = { UNKNOWN, NAVIGATION, HUNDRED_PERCENT, ZERO_PERCENT };

        protected Kind() { }
    }
}
