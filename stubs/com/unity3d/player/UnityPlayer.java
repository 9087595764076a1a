// Stand-in for the Unity engine's UnityPlayer (the engine can't run here): it holds the current
// activity and records each UnitySendMessage call so that a run can read what the game was told.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to the game, as {gameObject, method, message}, oldest first. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        sentMessages.add(new String[] { gameObject, method, message });
    }
}
