/*
 * Gives Unity static entry points that forward to DarkMatter, the manifest singleton and
 * NativeUtilities. init and externallySetManifest store their arguments in static fields and post
 * the real work to the Unity activity's UI thread, so it takes effect after they return. The other
 * methods call NativeUtilities directly on the caller's thread.
 */
package com.ralvidor.darkmatter;

import com.ralvidor.darkmatter.gameservice.manifest;
import com.unity3d.player.UnityPlayer;

public class DarkMatterUnityPlugin
{
    /**
     * Static holders that the posted Runnables read when they run, not when the call was made.
     */
    private static String mGameID = "";
    private static String mGameToken = "";
    private static boolean mIsDebugBuild = true;
    private static String mManifestJSON = "";

    //////////////////////////////////////////////////////////////////////////
    // Initializes DarkMatter.
    public static void init(String gameID, String gameToken, boolean isDebugBuild)
    {
        // isInitialized stays false until the posted Runnable runs, so this guard only skips calls
        // made after initialization has finished.
        if(DarkMatter.getInstance().isInitialized() == false)
        {
            mGameID =  gameID;
            mGameToken = gameToken;
            mIsDebugBuild = isDebugBuild;

            UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
                public void run()
                {
                    // preInitialize runs first so that getActivity, which the file helpers depend
                    // on, returns the Unity activity once initialization completes.
                    DarkMatter.getInstance().preInitialize(UnityPlayer.currentActivity);
                    // The one game token is passed as both dev and prod token, so getGameToken
                    // returns it whatever the build type.
                    DarkMatter.getInstance().initialize(mGameID, mGameToken, mGameToken, mIsDebugBuild);
                }
            });
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Set the manifest from Unity
    public static void externallySetManifest(String manifestJSON)
    {
        mManifestJSON = manifestJSON;
        UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
            public void run()
            {
                manifest m = manifest.getInstance();
                if (m != null) {
                    m.externallySetManifest(mManifestJSON);
                }
            }
        });
    }


    //////////////////////////////////////////////////////////////////////////
    // check if is simulator
    public static boolean isSimulator()
    {
        return NativeUtilities.isSimulator();
    }


    //////////////////////////////////////////////////////////////////////////
    //  Gets a string of the bundle version from the app manifest
    public static String getBundleVersion()
    {
        return NativeUtilities.getBundleVersion();
    }


    //////////////////////////////////////////////////////////////////////////
    //  Gets a string of the device ID
    public static String getDeviceID()
    {
        return NativeUtilities.getDeviceID();
    }

    //////////////////////////////////////////////////////////////////////////
    //  Gets a string of the country code
    public static String getCountryCode()
    {
        return NativeUtilities.getCountryCode();
    }


    //////////////////////////////////////////////////////////////////////////
    //  Gets a URI string of the proxy used to make HTTP requests.
    public static String getDeviceProxyUri()
    {
        String proxyHost = NativeUtilities.getHTTPProxyHost();
        String proxyPort = NativeUtilities.getHTTPProxyPort();

        return (proxyHost != null && proxyPort != null) ? ("http://" + proxyHost + ":" + proxyPort) : null;
    }

}
