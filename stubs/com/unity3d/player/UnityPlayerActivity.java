/*
 * Shows no game view and forwards no lifecycle events, unlike Unity's activity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Unity's player activity: a plain activity that makes itself the player's current
 * activity as it is created, as Unity's does before the game's scripts run.
 * Each new intent becomes the activity's intent, where the game's code reads it.
 */
public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
