// Stand-in for Play services' Marker: a marker shown on a map, which remove() takes off it again.
package com.google.android.gms.maps.model;

public final class Marker {

    private final Runnable onRemove;

    /** Made by the map; onRemove takes this marker off it. */
    public Marker(Runnable onRemove) {
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.run();
    }
}
