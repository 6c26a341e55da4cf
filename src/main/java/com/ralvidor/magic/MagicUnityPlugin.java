package com.ralvidor.magic;

import com.ralvidor.darkmatter.gameservice.manifest;
import com.unity3d.player.UnityPlayer;

/** Unity Bridge class used to provide access to the Magic library to Unity based projects */
public class MagicUnityPlugin
{
    private static String mGameID = "";
    private static String mUserID = "";
    private static String mGameToken = "";
    private static boolean mIsDebugBuild = true;

    private static String mManifestJSON = "";

    /**
     * Called from Unity3D to initialize the Magic plugin
     * @param gameID The ID of the game, as registered
     * @param userID The current User ID
     * @param gameToken The token, as registered
     * @param isDebugBuild debug/debugMin vs. release?
     */
    public static void init(String gameID, String userID, String gameToken, boolean isDebugBuild)
    {
        // Repeated calls are ignored once Magic is initialized.
        if(!Magic.isInitialized())
        {
            // Hold onto the needed values here so we can execute our Magic::onCreate on the UI thread
            mGameID = gameID;
            mGameToken = gameToken;
            mUserID = userID;
            mIsDebugBuild = isDebugBuild;

            // The single gameToken is passed as both the dev and prod token, so getGameToken
            // returns it whatever the build type. The last argument marks the manifest as set
            // externally.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // We set the current Unity Activity before initializing the Magic plugin
                    Magic.onCreate(UnityPlayer.currentActivity, mGameID, mUserID, mGameToken, mGameToken, mIsDebugBuild, true);
                }
            });
        }
    }

    /**
     * Called to set the manifest JSON for 'externallyManifest' when used from Unity
     * @param manifestJSON the game's manifest, retrieved externally
     */
    public static void externallySetManifest(String manifestJSON)
    {
        // The runnable reads this static when it runs, so a later call made before then wins.
        mManifestJSON = manifestJSON;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                manifest manifestModule = Magic.getManifest();
                // If no manifest module is set when the runnable runs, the JSON is dropped and not
                // applied later.
                if (manifestModule != null)
                {
                    manifestModule.externallySetManifest(mManifestJSON);
                }
            }
        });

    }
}
