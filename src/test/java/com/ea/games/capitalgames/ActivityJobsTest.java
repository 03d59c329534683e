/*
 * Launches CapitalGamesActivity through GameHost and checks the jobs it does for the game. These
 * are clearing the Unity cache on first start, passing deep links on, restoring immersive mode,
 * reporting safe insets and the rotation lock, ending the process from the Chrome OS close button,
 * opening the camera and warning of low memory. Messages to Unity are read back from the log under
 * the Unity tag as object.method: argument.
 */
package com.ea.games.capitalgames;

import static com.ea.games.capitalgames.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * The three flags that together make sticky immersive mode; tests mask the decor visibility
     * with them, so other bits set by the system do not matter.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    @Test
    public void firstLaunchDeletesUnityCacheOnce() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "UnityCache");
        // A nested file makes the cache non-empty, so the launch has to delete recursively and not
        // just remove an empty directory.
        assertTrue(new File(cache, "bundles/a").mkdirs() && new File(cache, "bundles/a/data").createNewFile());
        launch(launchIntent());
        assertFalse(cache.exists());

        // The second launch finds the cache again and leaves it, so the deletion happens only on
        // the first launch.
        assertTrue(cache.mkdir());
        launch(launchIntent());
        assertTrue(cache.exists());
    }

    @Test
    public void deepLinksReachUnity() {
        Uri link = Uri.parse("capitalgames://event/42");
        Activity activity = launch(launchIntent().setData(link)).get();
        // The launching intent's link is stored in the package-named v2 playerprefs file under
        // InitialDeepLinkLocation.
        String prefs = activity.getPackageName() + ".v2.playerprefs";
        assertEquals(link.toString(), activity.getSharedPreferences(prefs, 0).getString("InitialDeepLinkLocation", null));

        ActivityController<CapitalGamesActivity> plain = launch(launchIntent());
        // A launch without data removes the stored key, so a link from an earlier start is not
        // read again.
        assertFalse(activity.getSharedPreferences(prefs, 0).contains("InitialDeepLinkLocation"));

        // A link delivered to the running activity as a new intent is sent to Unity as a
        // HandleUriActionLink message.
        plain.newIntent(new Intent(Intent.ACTION_VIEW, link));
        assertTrue(unitySent().contains("ActionLinkHandlerProxyGO.HandleUriActionLink: " + link));

        // A deepLinkUrl extra makes the activity show a Received Notification! alert; the filter
        // picks it out from other shown dialogs, such as the Play services error dialog.
        launch(launchIntent().putExtra("deepLinkUrl", "https://example.com/offer"));
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && "Received Notification!".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                .findFirst().get());
        assertEquals("\nURL: https://example.com/offer", dialog.getMessage().toString());
    }

    @Test
    public void immersiveFlagsReturnOnFocusVisibilityChangeAndVolumeKey() {
        ActivityController<CapitalGamesActivity> controller = launch(launchIntent());
        View decor = controller.get().getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        // Each block clears the flags and then fires one trigger: focus regained, a system UI
        // visibility change, and a volume key press.
        decor.setSystemUiVisibility(0);
        controller.windowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        decor.setSystemUiVisibility(0);
        // For the volume key the flags come back only after a delay: they are still 0 at once, and
        // immersive again after the main looper runs 500 ms.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, decor.getSystemUiVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void safeInsetsReachTheListener() {
        CapitalGamesActivity activity = launch(launchIntent()).get();
        List<Rect> insets = new ArrayList<>();
        // Setting the listener delivers the current insets at once, all zero before any cutout has
        // been dispatched.
        activity.getDisplayCutoutHelper().setSafeInsetsChangedListener(insets::add);
        assertEquals(new Rect(0, 0, 0, 0), insets.get(0));

        // Cutout insets of left 10, top 80, right 20, bottom 30 must arrive unchanged as Rect(10,
        // 80, 20, 30) in the latest callback.
        DisplayCutout cutout = new DisplayCutout(Insets.of(10, 80, 20, 30), null, null, null, null);
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertEquals(new Rect(10, 80, 20, 30), insets.get(insets.size() - 1));
    }

    @Test
    public void orientationLockReachesUnityUntilDestroy() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        // With auto-rotate on, RequestUpdateOrientation reports unlocked with an empty argument.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        ActivityController<CapitalGamesActivity> controller = launch(launchIntent());
        CapitalGamesActivity activity = controller.get();
        activity.RequestUpdateOrientation();
        assertEquals("AndroidOrientationGO.OrientationUnlocked: ", lastUnityMessage());

        // After an orientation is requested and auto-rotate is turned off, the observer fires once
        // the looper idles, and Unity gets OrientationLocked with that orientation's value.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("AndroidOrientationGO.OrientationLocked: " + ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, lastUnityMessage());

        boolean[] destroyed = {false};
        // Destroying must run the destroy callback and unregister the rotation observer, so no
        // observer outlives the activity.
        activity.setDestroyCallback(() -> destroyed[0] = true);
        controller.pause().stop().destroy();
        assertTrue(destroyed[0]);
        assertTrue(shadowOf(resolver).getContentObservers(rotation).isEmpty());
    }

    @Test
    public void chromeOsCloseButtonEndsTheProcess() {
        Application app = RuntimeEnvironment.getApplication();
        // Declares the system feature that the activity checks, per the test name, to treat the
        // device as Chrome OS.
        shadowOf(app.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        View close = new View(app);
        close.setId(android.R.id.closeButton);
        // The view goes into the decor in onActivityPreCreated, before onCreate, so a view with
        // android.R.id.closeButton exists when the activity sets itself up.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity activity, Bundle state) {
                ((ViewGroup) activity.getWindow().getDecorView()).addView(close);
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        launch(launchIntent());
        // performClick returns true only if the activity set a click listener; the kill is
        // observed only after the main looper runs.
        assertTrue(close.performClick());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cameraKeyStartsImageCapture() {
        CapitalGamesActivity activity = launch(launchIntent()).get();
        // Releasing the camera key is consumed by the activity and starts an image capture intent.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA)));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void lowMemoryWarnsUnity() {
        // Calling onLowMemory on the application, not the activity, is enough for Unity to receive
        // DidReceiveMemoryWarning with an empty argument.
        RuntimeEnvironment.getApplication().onLowMemory();
        assertEquals("MemoryManagerGO.DidReceiveMemoryWarning: ", lastUnityMessage());
    }
}
