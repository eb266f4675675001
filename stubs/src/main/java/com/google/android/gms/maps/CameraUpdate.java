// Stand-in for Play services' CameraUpdate: a camera move for a map, which the stand-in map ignores.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
