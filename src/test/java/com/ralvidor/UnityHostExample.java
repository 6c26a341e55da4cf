/*
 * Calls each plug-in once, in the order a game would. DarkMatter is initialized and given a
 * manifest first. Magic is then handed the same manifest singleton and initialized, and after that
 * NativeLib's shared data and the UserVoiceAPI screen are exercised. startEngine and runPostedWork
 * are public static helpers that the plug-in test classes call too, so any change to their setup
 * changes every test that uses them. Each input falls back to a default, so a run with no
 * properties still prints a result for every call.
 */
package com.ralvidor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.ralvidor.darkmatter.DarkMatter;
import com.ralvidor.darkmatter.DarkMatterUnityPlugin;
import com.ralvidor.darkmatter.gameservice.manifest;
import com.ralvidor.hearts.libuservoice.UserVoiceAPI;
import com.ralvidor.magic.Magic;
import com.ralvidor.magic.MagicUnityPlugin;
import com.ralvidor.phase10.lite.NativeLib;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: plays the Unity engine's part (an activity as UnityPlayer.currentActivity, storage
 * mounted and permitted as on a device, posted work run) and calls the plug-ins the way the
 * game's C# scripts do, printing what they return. Input comes from system properties:
 * mvn -B test -Dtest=UnityHostExample -Dexample.gameId=... (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** The engine's part: the activity the game runs in, with mounted, permitted storage. */
    public static Activity startEngine() {
        // setup() drives the activity through create, start and resume, so the plug-ins receive a
        // running activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Storage needs both the mounted state and the two permissions. DarkMatterTest shows that
        // when either one is missing, external storage is neither readable nor writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return activity;
    }

    /** Lets the background tasks finish, then runs what they and the plug-ins posted to the UI thread. */
    public static void runPostedWork() throws InterruptedException {
        // SERIAL_EXECUTOR runs its tasks one at a time in the order they were submitted. The
        // countdown therefore runs only after every AsyncTask queued before it has finished. The
        // wait ends after 30 seconds at most, and its boolean result is not checked.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        // Runs what is queued on the main looper, including anything the background tasks posted
        // before they finished. It must come after the wait, or those posts would not be queued
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the system property "example." plus the name: -Dexample.gameId=g2 gives "g2" for
     * input("gameId", ...). When the property is not set, the default is returned.
     */
    private static String input(String name, String defaultValue) {
        return System.getProperty("example." + name, defaultValue);
    }

    private static void print(String call, Object result) {
        System.out.println(call + " = " + result);
    }

    @Test
    public void run() throws InterruptedException {
        Activity activity = startEngine();
        String gameID = input("gameId", "game-1");
        String token = input("token", "token-1");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
        // turns debug off.
        boolean isDebug = Boolean.parseBoolean(input("debug", "true"));
        String userID = input("userId", "user-1");
        // The default manifest sets expiryPeriod to "3600" under "manifest" and has a "greeting"
        // key, which the default manifestKey reads back.
        String manifestJSON = input("manifest", "{\"manifest\":{\"expiryPeriod\":\"3600\"},\"greeting\":\"hello\"}");
        String manifestKey = input("manifestKey", "greeting");
        String userVoiceJSON = input("uservoice", "{\"site\":\"feedback.example.com\",\"key\":\"key-1\",\"forumId\":7}");
        // The default package is the activity's own, so hasInstalled is asked about a package that
        // is present.
        String packageID = input("package", activity.getPackageName());

        DarkMatterUnityPlugin.init(gameID, token, isDebug);
        DarkMatterUnityPlugin.externallySetManifest(manifestJSON);
        // Runs the work that init and the manifest call queued, so the values printed below
        // reflect it.
        runPostedWork();
        print("DarkMatter manifest " + manifestKey, manifest.getInstance().getValue(String.class, "", manifestKey));
        print("DarkMatterUnityPlugin.getBundleVersion", DarkMatterUnityPlugin.getBundleVersion());
        print("DarkMatterUnityPlugin.getDeviceID", DarkMatterUnityPlugin.getDeviceID());
        print("DarkMatterUnityPlugin.getCountryCode", DarkMatterUnityPlugin.getCountryCode());
        print("DarkMatterUnityPlugin.isSimulator", DarkMatterUnityPlugin.isSimulator());
        print("DarkMatterUnityPlugin.getDeviceProxyUri", DarkMatterUnityPlugin.getDeviceProxyUri());
        print("DarkMatter.getGameToken", DarkMatter.getInstance().getGameToken());

        // Magic must hold the manifest module before the manifest JSON is set. MagicTest shows
        // that without a module the JSON is dropped.
        Magic.setManifest(manifest.getInstance());
        MagicUnityPlugin.init(gameID, userID, token, isDebug);
        MagicUnityPlugin.externallySetManifest(manifestJSON);
        runPostedWork();
        print("Magic.getUserID", Magic.getUserID());
        print("Magic.getGameVersion", Magic.getGameVersion());
        print("Magic manifest " + manifestKey, Magic.getManifest().getValue(String.class, "", manifestKey));

        print("NativeLib.hasInstalled(" + packageID + ")", NativeLib.hasInstalled(packageID));
        // The write and the read use the same package and key, so the read is aimed at the value
        // just written.
        NativeLib.SetSharedDataForPackage(activity.getPackageName(), "token", token);
        print("NativeLib.GetSharedDataFromPackage", NativeLib.GetSharedDataFromPackage(activity.getPackageName(), "token"));

        UserVoiceAPI.Initialize(userVoiceJSON);
        UserVoiceAPI.ShowUserVoice();
        // getNextStartedActivity gives null when no activity was started, and that case prints as
        // null instead of throwing.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        print("UserVoiceAPI.ShowUserVoice started", screen == null ? null : screen.getAction() + " for " + screen.getStringExtra("site"));
    }
}
