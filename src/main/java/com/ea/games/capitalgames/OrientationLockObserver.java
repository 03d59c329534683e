/*
 * Passes every change of the observed setting to the activity's OrientationLockChanged. The
 * handler on the main looper makes onChange run on the main thread, whichever thread the resolver
 * notifies from. The class does not register itself, so whoever creates it must register it with a
 * ContentResolver and later unregister it.
 */
package com.ea.games.capitalgames;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the auto-rotate setting and tells the activity when it changes, on the main thread.
 */
public class OrientationLockObserver extends ContentObserver
{
    private final CapitalGamesActivity activity;

    public OrientationLockObserver(CapitalGamesActivity activity)
    {
        super(new Handler(Looper.getMainLooper()));
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        // selfChange is ignored: every notification makes the activity check again.
        activity.OrientationLockChanged();
    }
}
