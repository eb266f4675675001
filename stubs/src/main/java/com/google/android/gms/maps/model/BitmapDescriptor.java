// Stand-in for Play services' BitmapDescriptor: the look of a marker, here only the hue of a default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The colour a marker with this icon is drawn in. */
    public int getColor() {
        // The real class has no such getter.
        return android.graphics.Color.HSVToColor(new float[]{hue, 1f, 1f});
    }
}
