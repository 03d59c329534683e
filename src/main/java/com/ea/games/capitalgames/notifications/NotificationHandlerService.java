package com.ea.games.capitalgames.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Handles the intents attached to posted notifications. It checks the "dissmissed" extra first,
 * then "clicked", spelled as NotificationWorker writes them. Only a click starts the app.
 */
public class NotificationHandlerService extends IntentService {

    /**
     * Set when a notification is clicked, and nothing in this class clears it. It is a separate
     * field from UserNotificationManager's private reason.
     */
    public static String mClickedNotificationReason;
    private static String LOG_TAG = "NotificationHandlerService";

    public NotificationHandlerService(){
        super("notificationHandlerService");
        log("created");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log("onHandleIntent()");

        String packageName = getPackageName();

        // a dismissed notification is only logged
        if (intent.getStringExtra("dissmissed") != null && intent.getStringExtra("dissmissed").equals("true")) {
            String reason = intent.getStringExtra("reason");
            log("notification dismissed: " + reason);
        }

        // was the notification pressed by the user?
        // let's let the system know which notification triggered the opening of the app
        // and let's open the main app's intent
        else if (intent.getStringExtra("clicked") != null && intent.getStringExtra("clicked").equals("true")) {
            String reason = intent.getStringExtra("reason");
            log("notification clicked: " + reason);
            // Returns null when the package has no launcher activity.
            Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
            NotificationClicked(reason, this, i);
        }

        // if the app has focus, this is only logged
        else if ( UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.hasWindowFocus() ) {
            log("onHandleIntent(): activity has focus, not showing notification");
        }

    }

    private void NotificationClicked(String reason, Context context, Intent startActivityIntent) {
        // The reason is stored before the activity starts so the app can read it once it opens.
        NotificationHandlerService.mClickedNotificationReason = reason;
        context.startActivity(startActivityIntent);
    }

    private static void log(String message) {
        Log.d(LOG_TAG, message);
    }
}
