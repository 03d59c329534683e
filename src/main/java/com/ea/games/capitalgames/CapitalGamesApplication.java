/*
 * Application subclass built on MultiDexApplication whose only added behavior is to log the
 * system's low-memory callback as a warning and pass it on to Unity as a message.
 */
package com.ea.games.capitalgames;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.unity3d.player.UnityPlayer;

/**
 * Application class providing the custom implementations the game needs,
 * such as forwarding low-memory warnings to Unity.
 */
public class CapitalGamesApplication
    extends MultiDexApplication
{
    /***************************************************************
     *
     * Private Constants
     *
     **************************************************************/
    private static final String LOG_TAG = "CapitalGamesApplication";

    /***************************************************************
     *
     * Public Methods
     *
     **************************************************************/
    @Override
    public void onLowMemory()
    {
        // The framework's own low-memory handling runs first, before the warning is logged and
        // Unity is told.
        super.onLowMemory();
        warn("onLowMemory()");

        // Unity receives this as a message to the GameObject named MemoryManagerGO, invoking its
        // DidReceiveMemoryWarning method with an empty string argument.
        UnityPlayer.UnitySendMessage("MemoryManagerGO", "DidReceiveMemoryWarning", "");
    }

    /***************************************************************
     *
     * Helpers
     *
     **************************************************************/
    private static void log(String message)
    {
        Log.d(LOG_TAG, message);
    }

    private static void warn(String message)
    {
        Log.w(LOG_TAG, message);
    }

    private static void error(String message)
    {
        Log.e(LOG_TAG, message);
    }
}
