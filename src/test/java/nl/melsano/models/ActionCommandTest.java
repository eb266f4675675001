/*
 * Checks how ActionCommand turns a scanned string into a kind, a numeric isoIdt and an itemCode.
 * Each test builds commands from literal strings and reads those three public fields.
 */
package nl.melsano.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scanned codes: JSON, the fixed form (action, five-digit iso, item code) and the rest. */
@RunWith(RobolectricTestRunner.class)
public class ActionCommandTest {

    @Test
    public void aJsonCodeNeedsAllThreeKeys() {
        // In the JSON form, "0%" maps to ZERO_PERCENT and the iso-idt string "4101" is read as the
        // int 4101.
        ActionCommand command = new ActionCommand("{\"action\":\"0%\",\"iso-idt\":\"4101\",\"item-cde\":\"W-2\"}");
        assertEquals(ActionCommand.Kind.ZERO_PERCENT, command.kind);
        assertEquals(4101, command.isoIdt);
        assertEquals("W-2", command.itemCode);

        // The action and iso-idt here are usable, but with the item-cde key absent the whole
        // command falls back to UNKNOWN.
        assertEquals(ActionCommand.Kind.UNKNOWN, new ActionCommand("{\"action\":\"navigation\",\"iso-idt\":\"4101\"}").kind);
    }

    @Test
    public void aFixedCodeIsActionIsoAndItemCode() {
        // The fixed form splits as the action "100%", then the five digits "04101" giving 4101,
        // then the rest "W-2" as the item code.
        ActionCommand command = new ActionCommand("100%04101W-2");
        assertEquals(ActionCommand.Kind.HUNDRED_PERCENT, command.kind);
        assertEquals(4101, command.isoIdt);
        assertEquals("W-2", command.itemCode);

        // When nothing follows the five digits, the item code is the empty string, not null.
        command = new ActionCommand("NAVI04102");
        assertEquals(ActionCommand.Kind.NAVIGATION, command.kind);
        assertEquals(4102, command.isoIdt);
        assertEquals("", command.itemCode);
    }

    @Test
    public void aShortNonNumericOrUnknownActionCodeIsUnknown() {
        // "41" is shorter than five digits. "ABCDE" is not numeric. "DONE" is not a known action.
        // In the JSON case, iso-idt "W-1" cannot be read as a number.
        assertEquals(ActionCommand.Kind.UNKNOWN, new ActionCommand("NAVI41").kind);
        assertEquals(ActionCommand.Kind.UNKNOWN, new ActionCommand("NAVIABCDEW-1").kind);
        assertEquals(ActionCommand.Kind.UNKNOWN, new ActionCommand("DONE04101W-1").kind);
        assertEquals(ActionCommand.Kind.UNKNOWN, new ActionCommand("{\"action\":\"navigation\",\"iso-idt\":\"W-1\",\"item-cde\":\"W-1\"}").kind);
    }
}
