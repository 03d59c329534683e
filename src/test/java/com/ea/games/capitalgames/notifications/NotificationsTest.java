/*
 * Tests local notifications end to end. UserNotificationManager schedules one WorkManager job per
 * notification ID as unique work, and the job posts the notification after its delay. A click
 * reopens CapitalGamesActivity and leaves a reason to be consumed once, and
 * NotificationHandlerService handles click and dismiss intents. Setup repeats process start, so
 * WorkManager is initialized anew through androidx startup for each test.
 */
package com.ea.games.capitalgames.notifications;

import static com.ea.games.capitalgames.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.ea.games.capitalgames.CapitalGamesActivity;
import com.ea.gp.capitalphx.resources.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void startProcessAndGame() throws Exception {
        // Android's part at process start, which Robolectric skips: the process is named, statics
        // start empty (WorkManager's would outlive a test), and the manifest's providers are created.
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        // Clearing these singletons makes AppInitializer and WorkManager build fresh instances
        // against this test's application.
        for (Field instance : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), WorkManagerImpl.class.getDeclaredField("sDefaultInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Creating InitializationProvider under its manifest authority runs the androidx startup
        // initializers, which set up the WorkManager used below.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        notifications = app.getSystemService(NotificationManager.class);
        launch(launchIntent());
    }

    @Test
    public void scheduledNotificationIsPostedAfterTheDelay() throws Exception {
        // Arguments: ID 7, title, text, delay 60 seconds, tag energy, an empty sound name, then
        // channel ID game and channel name Game events.
        UserNotificationManager.scheduleNotification(7, "Energy full", "Come back and play", 60, "energy", "", "game", "Game events");
        assertEquals(WorkInfo.State.ENQUEUED, state("7"));
        // The game's process is gone by the time the notification fires.
        UnityPlayer.currentActivity = null;
        // At 59 seconds the work is still enqueued; one more second reaches the 60-second delay
        // and the worker runs.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(WorkInfo.State.ENQUEUED, state("7"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idleUntil(() -> notifications.getActiveNotifications().length == 1);

        StatusBarNotification posted = notifications.getActiveNotifications()[0];
        assertEquals("energy", posted.getTag());
        assertEquals(7, posted.getId());
        Notification notification = posted.getNotification();
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.pn_icon, notification.getSmallIcon().getResId());
        assertEquals("Game events", notifications.getNotificationChannel("game").getName());
        // An empty sound name gives the channel the default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications.getNotificationChannel("game").getSound());
        assertEquals(CapitalGamesActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Dismissal goes to NotificationHandlerService as a service intent, with dissmissed set to
        // the string true and the tag as reason.
        Intent delete = shadowOf(notification.deleteIntent).getSavedIntent();
        assertTrue(shadowOf(notification.deleteIntent).isServiceIntent());
        assertEquals(NotificationHandlerService.class.getName(), delete.getComponent().getClassName());
        assertEquals("true", delete.getStringExtra("dissmissed"));
        assertEquals("energy", delete.getStringExtra("reason"));
    }

    @Test
    public void clickedNotificationReasonIsReadOnce() throws Exception {
        // A zero delay posts as soon as WorkManager runs the job.
        UserNotificationManager.scheduleNotification(3, "Raid", "Your raid is ready", 0, "raid", "", "game", "Game events");
        idleUntil(() -> notifications.getActiveNotifications().length == 1);
        Notification notification = notifications.getActiveNotifications()[0].getNotification();

        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<CapitalGamesActivity> game = launch(launchIntent());
        // A plain launch stores no reason; launching with the notification's click intent stores
        // raid, and the first consume clears it.
        assertNull(UserNotificationManager.consumeClickedNotificationReason());
        launch(click);
        assertEquals("raid", UserNotificationManager.consumeClickedNotificationReason());
        assertNull(UserNotificationManager.consumeClickedNotificationReason());

        // A click into the running game reaches it as Android hands a singleTask activity its new intent.
        game.pause().stop();
        game.newIntent(click).restart().resume();
        assertEquals("raid", UserNotificationManager.consumeClickedNotificationReason());
        assertNull(UserNotificationManager.consumeClickedNotificationReason());
    }

    @Test
    public void sameIdReplacesMissingChannelFailsAndCancelRemovesAll() throws Exception {
        UserNotificationManager.scheduleNotification(5, "Old", "old", 60, "old", "", "game", "Game events");
        // Scheduling ID 5 again replaces the first unique work, so only the New notification, due
        // at 30 seconds, is posted.
        UserNotificationManager.scheduleNotification(5, "New", "new", 30, "new", "push_note_sound", "sounds", "Sounds");
        // A null channel makes work 6 fail instead of posting.
        UserNotificationManager.scheduleNotification(6, "Lost", "no channel", 0, "lost", "", null, null);
        // Waits until all three schedules are applied before the clock moves, because WorkManager
        // runs its operations in order.
        state("6");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        idleUntil(() -> state("5") == WorkInfo.State.SUCCEEDED && state("6") == WorkInfo.State.FAILED);
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals("new", notifications.getActiveNotifications()[0].getTag());
        // A sound name becomes a raw resource URI in the app package for the new channel.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/push_note_sound"), notifications.getNotificationChannel("sounds").getSound());

        UserNotificationManager.scheduleNotification(9, "Later", "later", 600, "later", "", "game", "Game events");
        // Cancelling removes posted notifications at once and cancels pending work, such as ID 9
        // due at 600 seconds.
        UserNotificationManager.cancelAllNotifications();
        assertEquals(0, notifications.getActiveNotifications().length);
        idleUntil(() -> state("9") == WorkInfo.State.CANCELLED);
    }

    @Test
    public void handlerServiceStoresAClickAndStartsTheApp() {
        NotificationHandlerService service = Robolectric.setupService(NotificationHandlerService.class);
        // The service is called directly with clicked and reason extras; it keeps the reason in a
        // static field and starts the activity.
        service.onHandleIntent(new Intent().putExtra("clicked", "true").putExtra("reason", "daily"));
        assertEquals("daily", NotificationHandlerService.mClickedNotificationReason);
        assertEquals(CapitalGamesActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }

    /** Also waits for the work scheduled before: WorkManager runs its operations in order. */
    private WorkInfo.State state(String uniqueWork) {
        try {
            // Reads the first WorkInfo of the unique work; any failure, including an empty list,
            // fails the test as an AssertionError.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
