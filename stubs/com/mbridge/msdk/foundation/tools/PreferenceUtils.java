package com.mbridge.msdk.foundation.tools;

import android.content.Context;

/**
 * Stand-in for the Mintegral ad SDK's preference store (the SDK is not served here): values go to
 * the "mbridge" SharedPreferences.
 */
public class PreferenceUtils {
    public static final String PREFS_NAME = "mbridge";

    public static void put(Context context, String key, int value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
