package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity host's UnityPlayer, with the two members the plug-in uses. It is left out
 * of the plug-in jar: Unity brings its own. Messages go to android.util.Log under the tag "Unity".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs the message; Unity would call the named method on the named GameObject.
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
