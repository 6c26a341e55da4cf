package com.mbridge.msdk.foundation.tools;

import android.util.Log;

/**
 * Stand-in for the Mintegral ad SDK's logger (the SDK is not served here).
 */
public class LogUtils {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
