// Stand-in for Play services' BarcodeDetector: finds every code in a frame as a Barcode with that
// code as its raw value. The codes carry no format, so the formats asked for select nothing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    protected SparseArray<Barcode> detect(String[] codes) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        for (int i = 0; i < codes.length; i++) {
            Barcode barcode = new Barcode();
            barcode.rawValue = codes[i];
            barcodes.append(i, barcode);
        }
        return barcodes;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * The formats are ignored here, unlike Play services, which detects only the formats set.
         */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
