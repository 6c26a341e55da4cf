/*
 * Robolectric tests of what NativeLib reports about other installed packages and of the string
 * data it stores per package. The first test installs a package through the shadow PackageManager
 * and expects both the fixed check and the name lookup to see it. The second test expects values
 * written for the app's own package to come back and to sit in the "ralvidorSharedData"
 * preferences, and expects unknown keys and packages to read as an empty string.
 */
package com.ralvidor.phase10.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.ralvidor.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {
    private Activity activity;

    @Before
    public void startEngine() {
        // Runs before each test, so every test works on the activity returned by this call.
        activity = UnityHostExample.startEngine();
    }

    @Test
    public void installedPackagesAreReported() {
        // Nothing is installed yet, so the check must start false for the later true to prove the
        // install was seen.
        assertFalse(NativeLib.isP10ProInstalled());

        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.ralvidor.phase10";
        shadowOf(activity.getPackageManager()).installPackage(pro);

        assertTrue(NativeLib.isP10ProInstalled());
        assertTrue(NativeLib.hasInstalled("com.ralvidor.phase10"));
        // Only the exact package name counts, so a sibling name under the same prefix must read as
        // not installed.
        assertFalse(NativeLib.hasInstalled("com.ralvidor.other"));
    }

    @Test
    public void sharedDataIsReadBackAndMissingDataIsEmpty() {
        String own = activity.getPackageName();
        NativeLib.SetSharedDataForPackage(own, "ralvidorID", "mid-1");

        assertEquals("mid-1", NativeLib.GetSharedDataFromPackage(own, "ralvidorID"));
        assertEquals("mid-1", activity.getSharedPreferences("ralvidorSharedData", 0).getString("ralvidorID", null));
        assertEquals("", NativeLib.GetSharedDataFromPackage(own, "never-set"));
        // A package with no stored data also gives "" rather than null.
        assertEquals("", NativeLib.GetSharedDataFromPackage("com.ralvidor.missing", "ralvidorID"));
    }
}
