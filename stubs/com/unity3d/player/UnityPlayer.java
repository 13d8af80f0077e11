// Stand-in for the Unity engine's UnityPlayer (the engine is not served): UnitySendMessage logs each
// message that the game would receive, under the tag "Unity", so that a run can read what the game got.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /**
     * Logs "gameObject.method message".
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs, whereas Unity's version delivers the message to that method on the named
        // scene object.
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
