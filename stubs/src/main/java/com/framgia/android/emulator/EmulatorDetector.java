// Stand-in for the framgia android-emulator-detector library (not served by any registry): tells emulators from devices by android.os.Build.
package com.framgia.android.emulator;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import timber.log.Timber;

/**
 * Decides from the build properties of the running system whether it is an emulator (Android SDK
 * emulator, Genymotion, VirtualBox builds) and reports the answer to the listener on the calling
 * thread.
 */
public final class EmulatorDetector {

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    /**
     * Lower-case markers that SDK, Genymotion and VirtualBox images leave in the fingerprint,
     * model, manufacturer, product, device or hardware names.
     */
    private static final String[] MARKERS = {
            "generic", "emulator", "sdk_gphone", "google_sdk", "android sdk built for", "goldfish",
            "ranchu", "vbox", "genymotion"
    };

    private boolean debug = false;

    private EmulatorDetector() {
    }

    /**
     * The answer depends on the system build only, so the context is not kept.
     */
    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector();
    }

    /**
     * With debug on, the properties checked and the answer are logged.
     */
    public EmulatorDetector setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public void detect(OnEmulatorDetectorListener listener) {
        final boolean isEmulator = isEmulator();
        if (debug) {
            Timber.d("fingerprint=%s model=%s manufacturer=%s product=%s device=%s hardware=%s -> emulator=%b",
                    Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.PRODUCT, Build.DEVICE, Build.HARDWARE,
                    isEmulator);
        }
        listener.onResult(isEmulator);
    }

    private static boolean isEmulator() {
        final String[] names = {
                Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.PRODUCT, Build.DEVICE, Build.HARDWARE
        };
        for (String name : names) {
            for (String marker : MARKERS) {
                if (contains(name, marker)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(String value, String marker) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(marker);
    }
}
