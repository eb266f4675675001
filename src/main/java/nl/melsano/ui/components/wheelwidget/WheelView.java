package nl.melsano.ui.components.wheelwidget;

/**
 * A wheel of items of which one is current. The connection picker names it in listeners that
 * nothing attaches (its dialog shows NumberPickers), so only the current item is kept here.
 */
public class WheelView {

    /**
     * No method here writes this field, so getCurrentItem returns 0.
     */
    private int currentItem = 0;

    /** The index of the item the wheel shows as chosen; 0 until one is set. */
    public int getCurrentItem() {
        return currentItem;
    }
}
