/*
 * Extends Unity's player activity so the native Nimble libraries are loaded before any instance
 * exists and every lifecycle callback reaches ApplicationLifecycle. Each override first runs the
 * superclass method and then the matching ApplicationLifecycle method with this activity.
 * onBackPressed instead asks ApplicationLifecycle whether the default handling should run. On
 * creation it also shows a dialog when the launching intent carries a deepLinkUrl extra.
 */
package com.ea.nimble.plugin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.Utility;
import com.unity3d.player.UnityPlayerActivity;

public class NimbleActivity extends UnityPlayerActivity
{
    static {
        Utility.loadLibrary("c++_shared");
        Utility.loadLibrary("Nimble");
        Utility.loadLibrary("NimbleCInterface");
        Utility.loadLibrary("NimbleCInterfaceBase2");
        Utility.loadLibrary("NimbleCInterfaceTracking2");
        Utility.loadLibrary("NimbleCInterfaceSocialConnector");
        Utility.loadLibrary("NimbleCInterfaceFacebook2");
        Utility.loadLibrary("NimbleCInterfaceLine");
        Utility.loadLibrary("NimbleCInterfaceTwitter");
        Utility.loadLibrary("NimbleCInterfaceGoogle");
        Utility.loadLibrary("NimbleCInterfaceNexus2");
        Utility.loadLibrary("NimbleCInterfaceMessaging");
        Utility.loadLibrary("NimbleCInterfaceFriends2");
        Utility.loadLibrary("NimbleCInterfaceAruba");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Called after super.onCreate, so Unity has finished creating the activity before
        // ApplicationLifecycle receives it.
        ApplicationLifecycle.onActivityCreate(savedInstanceState, this);

        //Message for the notification.
        displayMessage();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        ApplicationLifecycle.onNewIntent(intent, this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        ApplicationLifecycle.onActivityStart(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        ApplicationLifecycle.onActivityRestoreInstanceState(savedInstanceState, this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ApplicationLifecycle.onActivityResume(this);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        ApplicationLifecycle.onActivityRestart(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        ApplicationLifecycle.onActivityPause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        ApplicationLifecycle.onActivityStop(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        ApplicationLifecycle.onActivityDestroy(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        ApplicationLifecycle.onActivitySaveInstanceState(outState, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, this);
    }

    @Override
    public void onBackPressed()
    {
        // ApplicationLifecycle decides first; the default back handling runs only when it returns
        // true.
        boolean callSuper = ApplicationLifecycle.onBackPressed();

        if (callSuper)
        {
            super.onBackPressed();
        }
    }

    @Override
    @Deprecated
    public Object onRetainNonConfigurationInstance()
    {
        // Notifies ApplicationLifecycle and returns null, so no object is kept across a
        // configuration change.
        ApplicationLifecycle.onActivityRetainNonConfigurationInstance();

        return null;
    }

    private void displayMessage()
    {
        // Only the deepLinkUrl extra adds text. A missing intent, extras bundle or key leaves the
        // message empty, and no dialog is shown. An extra of x gives a newline followed by URL: x.
        StringBuilder message = new StringBuilder();
        Intent receivedIntent = getIntent();
        if(receivedIntent != null)
        {
            Bundle extras = receivedIntent.getExtras();
            if(extras != null)
            {
                if(extras.containsKey("deepLinkUrl"))
                {
                    message.append("\nURL: ");
                    message.append(extras.getString("deepLinkUrl"));
                }
            }
        }

        if(message.length() > 0)
        {
            // The Dismiss button has no listener, so pressing it only closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Received Notification!")
                    .setMessage(message)
                    .setPositiveButton("Dismiss", null)
                    .show();
        }
    }
}
