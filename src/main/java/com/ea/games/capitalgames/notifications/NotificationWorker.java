/*
 * Builds and posts one local notification when WorkManager runs the delayed request that
 * UserNotificationManager enqueues, reading the text, id, reason, sound and channel from the
 * work's input data. Tapping the notification opens the game's activity with "clicked" and
 * "reason" extras, and swiping it away sends "dissmissed" and "reason" extras to
 * NotificationHandlerService. On Android O and later the sound is attached to the channel when
 * that channel is first created; on earlier versions it is set on the builder. A missing channel
 * id fails the work without posting anything.
 */
package com.ea.games.capitalgames.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.unity3d.player.UnityPlayer;

public class NotificationWorker extends Worker {
    private static String LOG_TAG = "NotificationWorker";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        log("startWork()");

        Context context = getApplicationContext();
        String packageName = context.getPackageName();

        log("showing notification");
        Data inputData = getInputData();
        String message = inputData.getString("message");
        // The small icon is looked up by name at run time in the app's own package, and
        // getIdentifier returns 0 when no drawable named "pn_icon" exists.
        int resourceId = context.getResources().getIdentifier("pn_icon", "drawable", packageName);
        final String title = inputData.getString("title");
        String reason = inputData.getString("reason");
        String soundName = inputData.getString("soundName");
        // When "id" is absent this defaults to 0, so all such notifications share the same intent
        // type strings and the same notify id.
        int notificationId = inputData.getInt("id", 0);
        String channelId = inputData.getString("channelId");
        String channelName = inputData.getString("channelName");
        long when = System.currentTimeMillis();

        Uri customSound;
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the system's
        // default notification sound.
        if ( TextUtils.isEmpty(soundName) ) {
            customSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            customSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/raw/" + soundName);
        }

        // capture this intent so we can open the activity later when it's time to handle a notification;
        // with no game running (as after its process was killed) the app's launch intent is used
        Intent activityIntent = UnityPlayer.currentActivity != null ? new Intent (UnityPlayer.currentActivity.getIntent()) : context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Both PendingIntents use request code 0. The per-id type, e.g. "contentIntent7" vs
        // "deleteIntent7", keeps them from matching each other or other notifications, so
        // FLAG_UPDATE_CURRENT cannot overwrite their extras.
        activityIntent.setType("contentIntent"+notificationId);
        activityIntent.putExtra("clicked", "true");
        activityIntent.putExtra("reason", reason);
        // FLAG_UPDATE_CURRENT puts this call's extras into an already existing matching
        // PendingIntent, so a rescheduled id carries the newest reason.
        PendingIntent appEntryIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // A dismissal goes to the handler service, so swiping a notification away opens no game.
        Intent dismissIntent = new Intent(context, NotificationHandlerService.class);
        dismissIntent.setType("deleteIntent"+notificationId);
        dismissIntent.putExtra("dissmissed", "true");
        dismissIntent.putExtra("reason", reason);
        PendingIntent cancelledIntent =  PendingIntent.getService(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The check runs before the builder is created, because the builder and the channel lookup
        // below both use this id.
        if ( channelId == null ) {
            error("cannot schedule notification without a valid channel id");
            return Result.failure();
        }

        // create a builder for the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(resourceId)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(when)
                .setAutoCancel(true)
                .setContentIntent(appEntryIntent)
                .setDeleteIntent(cancelledIntent);

        // create the notification channel if it's Android Oreo and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // An existing channel is reused as it is, so channelName and customSound only take
            // effect the first time a given channelId is seen, and a later soundName for the same
            // channel has no effect on Android O and later.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if( channel == null ) {
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                channel.setSound(customSound, audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }

        } else {

            // set notification sound if on API level < 26
            builder.setSound(customSound, AudioManager.STREAM_NOTIFICATION);
        }

        log("onStartJob(): showing notification with reason: " + reason + ", msg: " + message);
        // The system keys a shown notification by the (tag, id) pair with reason as the tag, so
        // posting reason "energy" with id 7 twice replaces the first, while id 7 with another
        // reason adds a second notification.
        notificationManager.notify(reason, notificationId, builder.build());
        return Result.success();

    }

    private static void log(String message) {
        Log.d(LOG_TAG, message);
    }

    private static void error(String message) {
        Log.e(LOG_TAG, message);
    }
}
