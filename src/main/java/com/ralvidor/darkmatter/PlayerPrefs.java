/*
 * Static wrapper over one SharedPreferences file taken from the DarkMatter activity, storing
 * strings, ints and booleans by key. initialize must run while an activity is set. Until then
 * every getter returns its default (null, 0 or false), and every setter and delete does nothing.
 * Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background.
 */
package com.ralvidor.darkmatter;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerPrefs {
    private static SharedPreferences mPrefs = null;

    public static void initialize() {
        // getPreferences gives a file scoped to this activity class.
        mPrefs = DarkMatter.getInstance().getActivity().getPreferences(Context.MODE_PRIVATE);
    }

    public static boolean HasKey(String key) {
        if (mPrefs != null) {
            return mPrefs.contains(key);
        } else {
            return false;
        }
    }

    public static void DeleteKey(String key) {
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(key);

            editor.apply();
        }
    }

    public static String GetString(String key) {
        String ret = null;

        if (mPrefs != null) {
            ret = mPrefs.getString(key, null);
        }

        return ret;
    }

    public static void SetString(String key, String value) {
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(key, value);

            editor.apply();
        }
    }

    /**
     * A stored 0 and a missing key both return 0; HasKey tells them apart. GetBoolean has the same
     * ambiguity with false.
     */
    public static int GetInt(String key) {
        int ret = 0;

        if (mPrefs != null) {
            ret = mPrefs.getInt(key, 0);
        }

        return ret;
    }

    public static boolean GetBoolean(String key) {
        boolean ret = false;

        if (mPrefs != null) {
            ret = mPrefs.getBoolean(key, false);
        }

        return ret;
    }

    public static void SetInt(String key, int value) {
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(key, value);

            editor.apply();
        }
    }

    public static void SetBoolean(String key, boolean value) {
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(key, value);

            editor.apply();
        }
    }

    /**
     * Clears every key in this preferences file, including the manifest timestamps and hash stored
     * here.
     */
    public static void DeleteAll() {
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.clear();

            editor.apply();
        }
    }
}
