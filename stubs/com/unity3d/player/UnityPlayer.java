package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player (not rebuilt here): only the activity that the engine
 * runs the game in, which the plug-ins read.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
