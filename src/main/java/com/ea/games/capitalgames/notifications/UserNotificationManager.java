/*
 * Static entry points that use the current Unity activity as their context to schedule
 * notifications, cancel them and pass on a clicked reason. scheduleNotification packs its
 * arguments into WorkManager input data and enqueues a delayed one-time NotificationWorker run.
 * cancelAllNotifications clears both the notifications already shown and the work still pending. A
 * reason stored with SetClickedNotificationReason is handed out once by
 * consumeClickedNotificationReason.
 */
package com.ea.games.capitalgames.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

public class UserNotificationManager {

    private static String mClickedNotificationReason;
    private static String LOG_TAG = "UserNotificationManager";
    private static String WORK_TAG = "UserNotificationManager";

    public static Context getCurrentAppContext() {
        return UnityPlayer.currentActivity;
    }

    public static void scheduleNotification(
            int notificationId,
            String title,
            String message,
            int secondsInTheFuture,
            String reason,
            String soundName,
            String channelId,
            String channelName)
    {
        log("scheduleNotification()...");
        Context context = getCurrentAppContext();

        // An IllegalStateException raised inside this block is only logged, and the method returns
        // normally.
        try {

            WorkManager wm = WorkManager.getInstance(context);
            // These keys must match the ones NotificationWorker.doWork reads, or the worker gets
            // null values or an id of 0.
            Data inputData = new Data.Builder()
                    .putString("message", message)
                    .putString("reason", reason)
                    .putString("title", title)
                    .putString("soundName", soundName)
                    .putInt("id", notificationId)
                    .putString("channelId", channelId)
                    .putString("channelName", channelName)
                    .build();
            OneTimeWorkRequest scheduledNotificationWork =
                    new OneTimeWorkRequest.Builder(NotificationWorker.class)
                            .setInitialDelay(secondsInTheFuture, TimeUnit.SECONDS)
                            .setInputData(inputData)
                            .addTag(WORK_TAG)
                            .build();
            // The unique work name is the id as text, and REPLACE cancels any pending request with
            // that name, so scheduling id 7 twice keeps only the second request.
            wm.enqueueUniqueWork(Integer.toString(notificationId), ExistingWorkPolicy.REPLACE, scheduledNotificationWork);

            log("scheduleNotification(): notification will attempt to trigger starting in " + secondsInTheFuture + " seconds");


        } catch (IllegalStateException e) {
            log("scheduleNotification(): IllegalStateException occurred");
        }
    }

    public static void cancelAllNotifications() {
        log("cancelAllNotifications()...");
        Context context = getCurrentAppContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll only removes notifications that are already posted; requests that have not run
        // yet are cancelled in the next step.
        notificationManager.cancelAll();

        try {
            WorkManager wm = WorkManager.getInstance(context);
            wm.cancelAllWorkByTag(WORK_TAG);
        } catch ( IllegalStateException e ) {
            log("cancelAllNotifications(): IllegalStateException occurred");
        }

        log("...cancelAllNotifications()");
    }

    public static void SetClickedNotificationReason(String reason) {
        mClickedNotificationReason = reason;
    }

    /**
     * The reason is cleared as it is read, so a second call returns null until a new reason is
     * set.
     */
    public static String consumeClickedNotificationReason() {
        log("consumeClickedNotificationReason()...");
        String result = mClickedNotificationReason;
        mClickedNotificationReason = null;
        return result;
    }

    private static void log(String message) {
        Log.d(LOG_TAG, message);
    }

    private static void warn(String message) {
        Log.w(LOG_TAG, message);
    }

    private static void error(String message) {
        Log.e(LOG_TAG, message);
    }

    private static void error(String message, Throwable e) {
        Log.e(LOG_TAG, message, e);
    }
}
