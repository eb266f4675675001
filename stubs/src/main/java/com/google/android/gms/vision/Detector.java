// Stand-in for Play services' vision Detector: turns each frame CameraSource gives it (the codes in
// front of the camera) into detected items and hands them to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private final Object processorLock = new Object();
    private Processor<T> processor;

    /** The items found in a frame holding the given codes. */
    protected abstract SparseArray<T> detect(String[] codes);

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            if (this.processor != null) this.processor.release();
            this.processor = processor;
        }
    }

    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    /** Called by CameraSource for every frame, on its frame thread. */
    void receiveFrame(String[] codes) {
        synchronized (processorLock) {
            if (processor != null) processor.receiveDetections(new Detections<>(detect(codes)));
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /**
     * Holds only the items, while the real Detections also carries frame metadata and operational
     * state.
     */
    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
