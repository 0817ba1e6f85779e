// Stand-in for Unity's own com.unity3d.player.UnityPlayer, which no registry serves and which is
// not rebuilt here. It only logs each message, under the tag "UnityPlayer", as "gameObject.method(message)".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
