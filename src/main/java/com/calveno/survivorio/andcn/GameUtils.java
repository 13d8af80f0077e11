/*
 * Builds one JSON message and delivers it to Unity through UnitySendMessage; Alipay sends all its
 * results this way.
 */
package com.calveno.survivorio.andcn;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GameUtils {
    // The one game object in the Unity scene that receives every message of this plug-in.
    public static final String UNITY_GAME_OBJECT = "GameManager";

    /**
     * Sends one JSON object, {"status": status, key1: value1, ...}, to the Unity method of this name.
     */
    public static void SendToUnityJsonMessage(String method, String status, String... keysAndValues) {
        JSONObject message = new JSONObject();
        try {
            message.put("status", status);
            // Pairs are read two at a time, so an odd last key has no value and is dropped:
            // ("k1","v1","k2") yields {"status":…,"k1":"v1"}.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                message.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.e("ZKIO", "SendToUnityJsonMessage error", e);
        }
        // Sent even after a JSONException, carrying whatever was put before the exception.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, message.toString());
    }
}
