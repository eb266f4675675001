// Stand-in for Crashlytics (not served by any registry): log writes to the Android log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /**
     * Writes to logcat only; the real log keeps the message for crash reports instead.
     */
    public static void log(String message) {
        Log.i("Crashlytics", message);
    }

    public static class Builder {

        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
