package nl.melsano.ui.components.wheelwidget;

/**
 * Told when a wheel starts and stops scrolling.
 */
public interface WheelScrollListener {

    void onScrollingStarted();

    /**
     * Only the finishing call receives the wheel, so its final item can be read there.
     */
    void onScrollingFinished(WheelView wheel);
}
