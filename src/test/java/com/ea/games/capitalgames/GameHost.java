/*
 * Shared test helpers. launch goes through the launcher intent and Robolectric's full create,
 * start and resume setup. idleUntil polls asynchronous work, and Unity messages come back in send
 * order from the log under the Unity tag.
 */
package com.ea.games.capitalgames;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: Android's launcher, and what Unity is sent. */
public final class GameHost {
    /** The launcher's intent for the app. */
    public static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the manifest's launcher activity, so tests start the app as the home screen
        // would.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the activity as Android does: created, started and resumed. */
    public static ActivityController<CapitalGamesActivity> launch(Intent intent) {
        return Robolectric.buildActivity(CapitalGamesActivity.class, intent).setup();
    }

    /** Runs the main looper until work on other threads (WorkManager, AsyncTask, Play services) is done. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 25 ms sleep plus a looper idle, about 5 s in all; then the
        // assertion fails the test if the condition is still false.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** What Unity was sent, each as "object.method: text". */
    public static List<String> unitySent() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg);
        }
        return sent;
    }

    /** The last message Unity was sent. */
    public static String lastUnityMessage() {
        List<String> sent = unitySent();
        // Returns null rather than throwing when nothing has been sent yet.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }
}
