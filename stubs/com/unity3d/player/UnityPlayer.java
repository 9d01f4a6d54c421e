/*
 * Stand-in for Unity's UnityPlayer (the engine that hosts this plug-in): it holds the current
 * activity and, in place of the engine's scripts, prints and keeps each message sent to them.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "object.method(message)", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println(line);
    }
}
