// Stand-in for Play services' CameraSource, with no camera: the codes in front of it are those in the
// system property camera.codes, separated by '|'. While started it gives its detector, every 100 ms
// on a background thread, a frame holding the codes the property holds at that moment.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSource {

    private static final String CODES_PROPERTY = "camera.codes";
    private static final long FRAME_INTERVAL_MS = 100;

    private final Detector<?> detector;
    private Thread frameThread;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * The holder is ignored and no preview is drawn on it, unlike the real source.
     */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (frameThread == null) {
            frameThread = new Thread(this::giveFrames, "CameraSource frames");
            frameThread.start();
        }
        return this;
    }

    /** Ends the frames; no frame is given after this returns (unless called from a frame). */
    public void stop() {
        Thread thread;
        synchronized (this) {
            thread = frameThread;
            frameThread = null;
        }
        if (thread == null) return;
        thread.interrupt();
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops and releases the detector, as the real one does. */
    public void release() {
        stop();
        detector.release();
    }

    private void giveFrames() {
        while (isGivingFrames()) {
            detector.receiveFrame(codesInView());
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized boolean isGivingFrames() {
        return frameThread == Thread.currentThread();
    }

    private static String[] codesInView() {
        List<String> codes = new ArrayList<>();
        for (String code : System.getProperty(CODES_PROPERTY, "").split("\\|")) {
            if (!code.isEmpty()) codes.add(code);
        }
        return codes.toArray(new String[0]);
    }

    public static class Builder {

        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /** Kept for the real API; the stand-in has nothing to focus. */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
