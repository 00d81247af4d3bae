/*
 * Thin static pass-through: debug, error and log map to Android's d, e and i levels, with the
 * caller's tag unchanged.
 */
package veltafen.SDK.util;

import android.util.Log;

/**
 * The SDK's log calls, written through android.util.Log.
 */
public class VeltafenLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
