/*
 * Messages reach no script here, unlike Unity, which delivers them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which hosts the game's scripts and is not served by any registry.
 * It keeps the running activity and logs each message the Java side sends to a script, under the
 * tag "Unity", as "object.method: text".
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text)
    {
        Log.i("Unity", gameObject + "." + method + ": " + text);
    }
}
