/*
 * Checks the state one plain launch leaves: the application class, Unity's current activity,
 * window flags, cutout mode and immersive mode. It also checks the single rotation observer, an
 * audio focus request, and the Play services error path.
 */
package com.ea.games.capitalgames;

import static com.ea.games.capitalgames.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does; with -Drobolectric.logging=stdout it is the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchStartsTheGame() {
        CapitalGamesActivity activity = launch(launchIntent()).get();

        assertTrue(activity.getApplication() instanceof CapitalGamesApplication);
        assertSame(activity, UnityPlayer.currentActivity);
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        // Neither show-when-locked nor dismiss-keyguard may be set: both masked bits must be zero.
        assertEquals(0, window.flags & (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD));
        // Short-edges mode lets content extend into cutouts on the short screen edges, the area
        // that the safe insets describe.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.layoutInDisplayCutoutMode);
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Exactly one observer watches auto-rotate, since a second registration would double every
        // orientation message.
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).size());
        assertNotNull(shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        // Play services do not verify on this host: their error dialog shows and no Play Games manager is made.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isGpgsManagerAvailable());
    }
}
