package nl.melsano.ui.components.wheelwidget.adapters;

/**
 * The items of a WheelView and how their text is drawn.
 */
public class WheelAdapter {

    /** The items' text colour as an ARGB int. */
    public int textColor;

    /** The items' text size. */
    public int textSize;
}
