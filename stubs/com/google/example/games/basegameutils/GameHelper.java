package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesClient;

/**
 * Stand-in for the basegameutils sign-in helper, which is served by no registry. It owns the Play
 * Games client (see GamesClient), signs in on request, or on start when asked to, and tells its
 * listener how sign-in ended; stopping the activity disconnects. It has no sign-in resolution
 * screens, so activity results are not its concern.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    public interface GameHelperListener
    {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** Why the last sign-in failed: the connection's error code. */
    public static class SignInFailureReason
    {
        private final int serviceErrorCode;

        SignInFailureReason(int serviceErrorCode)
        {
            this.serviceErrorCode = serviceErrorCode;
        }

        @Override
        public String toString()
        {
            return "SignInFailureReason(serviceErrorCode:" + serviceErrorCode + ")";
        }
    }

    private final GamesClient client;
    private GameHelperListener listener;
    private boolean connectOnStart = true;
    private SignInFailureReason signInError;

    public GameHelper(Activity activity)
    {
        client = new GamesClient(activity, this, this);
    }

    public void setConnectOnStart(boolean connectOnStart)
    {
        this.connectOnStart = connectOnStart;
    }

    public void setup(GameHelperListener listener)
    {
        this.listener = listener;
    }

    public GamesClient getApiClient()
    {
        return client;
    }

    public void onStart(Activity activity)
    {
        if (connectOnStart) {
            client.connect();
        }
    }

    public void onStop()
    {
        client.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public boolean isSignedIn()
    {
        return client.isConnected();
    }

    public void beginUserInitiatedSignIn()
    {
        client.connect();
    }

    public void signOut()
    {
        client.disconnect();
    }

    public SignInFailureReason getSignInError()
    {
        return signInError;
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        signInError = null;
        listener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Reports failure at once. The basegameutils helper would first try to resolve an error
        // that has a resolution, by showing a sign-in screen.
        signInError = new SignInFailureReason(result.getErrorCode());
        listener.onSignInFailed();
    }
}
