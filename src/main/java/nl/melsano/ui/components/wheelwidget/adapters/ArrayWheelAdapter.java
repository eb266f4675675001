package nl.melsano.ui.components.wheelwidget.adapters;

import android.content.Context;

/**
 * A wheel adapter over an array: one wheel item per element, shown as its text.
 */
public class ArrayWheelAdapter<T> extends WheelAdapter {

    private final Context context;
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        // The array is stored by reference, not copied.
        this.items = items;
    }
}
