package nl.melsano.ui.components.wheelwidget;

/**
 * Told when a wheel's current item changes from oldValue to newValue.
 */
public interface WheelChangeListener {

    /**
     * wheel names the WheelView that changed, so one listener can serve several wheels.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
