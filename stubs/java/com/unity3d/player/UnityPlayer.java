// Stand-in for the Unity engine (a host program, not rebuilt): only what UnityPlugin uses.
// The game's activity is set by the host; each message to the game is printed, and kept as
// "method(message)" for the game's side of the host.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity = null;
    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    /**
     * Recorded here; Unity calls that object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(method + "(" + message + ")");
        System.out.println("UnitySendMessage(\"" + gameObject + "\", \"" + method + "\", \"" + message + "\")");
    }
}
