/*
 * Checks whether other app packages are installed, and reads or writes string values in another
 * package's "ralvidorSharedData" preferences. Every call goes through UnityPlayer.currentActivity,
 * so that activity must be set before any method runs. Errors are caught: a read returns "" and a
 * write does nothing.
 */
package com.ralvidor.phase10.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class NativeLib {

    /**
     * getPackageInfo throws when the package is absent, so any exception counts as not installed.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isP10ProInstalled() {
        // Same check as hasInstalled, with the package id fixed in the code.
        return isPackageInstalled("com.ralvidor.phase10", UnityPlayer.currentActivity.getPackageManager());
    }

    public static boolean hasInstalled(String bundleId) {
        return isPackageInstalled(bundleId, UnityPlayer.currentActivity.getPackageManager());
    }

    public static String GetSharedDataFromPackage(String packageID, String key) {
        try {
            // Reads the named package's "ralvidorSharedData" store. A missing key and any failure
            // both return "".
            return UnityPlayer.currentActivity.createPackageContext(packageID, 0).getSharedPreferences("ralvidorSharedData", Context.MODE_PRIVATE).getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * commit() saves synchronously, but its result is ignored, so a failed save goes unreported.
     */
    public static void SetSharedDataForPackage(String packageID, String key, String value) {
        try {
            SharedPreferences.Editor prefsEditor = UnityPlayer.currentActivity.createPackageContext(packageID, 0).getSharedPreferences("ralvidorSharedData", Context.MODE_PRIVATE).edit();
            prefsEditor.putString(key, value);
            prefsEditor.commit();
        } catch (Exception e) {
            // Do nothing
        }
    }
}
