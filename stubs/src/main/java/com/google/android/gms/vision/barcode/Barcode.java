// Stand-in for Play services' Barcode: a code found by BarcodeDetector, with its raw value.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int CODE_39 = 2;
    public static final int QR_CODE = 256;

    public String rawValue;
}
