package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for EA Nimble core's lifecycle hub, which hands the activity's lifecycle to Nimble's
 * components. None of those components is part of this project, so the events are only received,
 * and the back key is left to the activity.
 */
public class ApplicationLifecycle
{
    public static void onActivityCreate(Bundle savedInstanceState, Activity activity) {}

    public static void onNewIntent(Intent intent, Activity activity) {}

    public static void onActivityStart(Activity activity) {}

    public static void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity) {}

    public static void onActivityResume(Activity activity) {}

    public static void onActivityRestart(Activity activity) {}

    public static void onActivityPause(Activity activity) {}

    public static void onActivityStop(Activity activity) {}

    public static void onActivityDestroy(Activity activity) {}

    public static void onActivitySaveInstanceState(Bundle outState, Activity activity) {}

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {}

    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity) {}

    public static void onActivityRetainNonConfigurationInstance() {}

    /** @return true when the activity should handle the back key itself. */
    public static boolean onBackPressed()
    {
        return true;
    }
}
