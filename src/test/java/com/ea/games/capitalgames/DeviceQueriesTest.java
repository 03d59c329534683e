/*
 * Launches the activity and checks the device queries it gives the game. These cover free storage,
 * process memory, crash helpers, assets, locale, Wi-Fi settings, audio focus, the app set ID, and
 * the Singular and App Center wrappers. Results are read through the activity's own methods,
 * Robolectric shadows, or log lines under the Singular tag.
 */
package com.ea.games.capitalgames;

import static com.ea.games.capitalgames.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.provider.Settings;

import com.ea.games.capitalgames.singular.SingularWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceQueriesTest {
    private static final int MB = 1024 * 1024;

    @Test
    public void storageIsFreeBytesOrTheSumOfErrors() {
        CapitalGamesActivity activity = launch(launchIntent()).get();
        File dir = activity.getFilesDir();
        // The files dir gets 1000 total, 600 free and 500 available blocks, and the result must be
        // the available count times the block size, not the free count.
        ShadowStatFs.registerStats(dir, 1000, 600, 500);
        assertEquals(500L * ShadowStatFs.BLOCK_SIZE, activity.getAvailableStorageForPath(dir.getPath()));
        // A null or empty path gives -2, and a path that does not exist gives -4.
        assertEquals(-2, activity.getAvailableStorageForPath(null));
        assertEquals(-2, activity.getAvailableStorageForPath(""));
        assertEquals(-4, activity.getAvailableStorageForPath(new File(dir, "missing").getPath()));
    }

    @Test
    public void memoryFiguresFromProcShowWastedMemory() {
        CapitalGamesActivity activity = launch(launchIntent()).get();
        int rss = activity.getRSSMemoryUsage();
        int rssPlusSwap = activity.getRSSPlusSwapMemoryUsage();
        assertTrue(rss > 0 && rssPlusSwap > 0 && activity.getMemoryInfo() > 0);
        // After wasteMemory(64), both the resident figure and the resident-plus-swap figure must
        // rise by more than 48 * MB.
        CapitalGamesActivity.wasteMemory(64);
        assertTrue(activity.getRSSMemoryUsage() - rss > 48 * MB);
        assertTrue(activity.getRSSPlusSwapMemoryUsage() - rssPlusSwap > 48 * MB);
    }

    @Test
    public void crashToolsEndTheApp() throws Exception {
        CapitalGamesActivity activity = launch(launchIntent()).get();
        assertThrows(IndexOutOfBoundsException.class, activity::crashApplication);

        // doSegfault would end the test JVM, so NativeCrash runs in a child java with the same
        // class and library paths. The crash log goes under target, and core dumps are off.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-XX:ErrorFile=target/hs_err_pid%p.log", "-XX:-CreateCoredumpOnCrash",
                "org.junit.runner.JUnitCore", NativeCrash.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit and output that names SIGSEGV and libnativelib show the crash came from
        // the native library.
        assertNotEquals(0, child.waitFor());
        assertTrue(output, output.contains("SIGSEGV") && output.contains("libnativelib"));
    }

    /**
     * Runs in the fr-rCA locale, so the country getter must return CA and the language getter fr.
     */
    @Test
    @Config(qualifiers = "fr-rCA")
    public void assetsLocaleAndWifiSettings() {
        CapitalGamesActivity activity = launch(launchIntent()).get();
        assertTrue(activity.assetExists("images/android-logo-mask.png"));
        assertFalse(activity.assetExists("images/missing.png"));
        assertEquals("CA", CapitalGamesActivity.getCountryCode());
        assertEquals("fr", CapitalGamesActivity.getLanguageCode());
        // ShowWifiSetttings must start the Wi-Fi settings action.
        activity.ShowWifiSetttings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void audioFocusFollowsTheSystem() {
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        ActivityController<CapitalGamesActivity> controller = launch(launchIntent());
        CapitalGamesActivity activity = controller.get();
        // Focus is granted by default, so audio is not muted.
        assertTrue(activity.attemptAudioFocus());
        assertFalse(activity.shouldMuteAudio());

        // The listener the activity passed with its focus request is driven by hand in place of
        // the system.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // A transient loss mutes the activity and marks it as waiting for a regain; a gain unmutes
        // it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(activity.isWaitingForTransientAudioFocusGain() && activity.shouldMuteAudio());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(activity.shouldMuteAudio());

        // After a permanent loss, a new request that the system refuses makes attemptAudioFocus
        // return false.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(activity.attemptAudioFocus());

        // isMusicActiveAtStart is read again when window focus returns: false at launch, true once
        // music is active.
        assertFalse(activity.isMusicActiveAtStart());
        audio.setIsMusicActive(true);
        controller.windowFocusChanged(true);
        assertTrue(activity.isMusicActiveAtStart());
    }

    @Test
    public void mediaPlayingAtLaunchKeepsAudioFocus() {
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        // Music is already playing at launch, so the activity never requests focus and stays
        // muted.
        audio.setActivePlaybackConfigurationsFor(Arrays.asList(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()));
        CapitalGamesActivity activity = launch(launchIntent()).get();
        assertNull(audio.getLastAudioFocusRequest());
        assertTrue(activity.shouldMuteAudio());
    }

    @Test
    public void appSetIdArrivesAfterResume() throws Exception {
        CapitalGamesActivity activity = launch(launchIntent()).get();
        // The app set ID arrives from Play services after resume on another thread, so the test
        // polls for it; it must be 36 characters of hex digits and dashes.
        idleUntil(() -> activity.getDeviceAppSetId() != null);
        assertTrue(activity.getDeviceAppSetId().matches("[0-9a-f-]{36}"));
    }

    @Test
    public void singularAndAppCenterWrappers() {
        CapitalGamesActivity activity = launch(launchIntent()).get();
        assertSame(activity.getAppCenter(), activity.getAppCenter());
        SingularWrapper singular = activity.getSingular();
        assertSame(singular, activity.getSingular());

        // Before startSession nothing reaches the Singular log; the early event is never logged,
        // while the player ID set then appears in the init line.
        singular.sendBasicEvent("early");
        singular.setPlayerIsUnder13();
        singular.setPlayerId("player-7");
        assertTrue(singularLog().isEmpty());

        singular.startSession("key", "secret");
        singular.sendBasicEvent("level_up");
        singular.sendRevenueEvent("USD", 4.99);
        singular.setGlobalProperty("tier", "gold");
        singular.unsetGlobalProperty("tier");
        singular.setPlayerIsUnder13();
        singular.unsetPlayerId();
        // The earlier under-13 call did not carry over: the session logs trackingOptIn, and only
        // the later call logs trackingUnder13.
        assertEquals(Arrays.asList("init key=key customUserId=player-7", "trackingOptIn", "event level_up", "revenue USD 4.99",
                "setGlobalProperty tier=gold override=true", "unsetGlobalProperty tier", "trackingUnder13", "unsetCustomUserId"), singularLog());

        // A second wrapper whose ID is unset before the session starts logs customUserId=null in
        // its init line.
        SingularWrapper later = new SingularWrapper(activity.getApplication());
        later.setPlayerId("player-8");
        later.unsetPlayerId();
        later.startSession("key", "secret");
        assertTrue(singularLog().contains("init key=key customUserId=null"));
    }

    /**
     * Collects messages logged under the Singular tag, which is how the wrapper's calls are
     * observed here.
     */
    private static List<String> singularLog() {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Singular")) {
            log.add(item.msg);
        }
        return log;
    }
}
