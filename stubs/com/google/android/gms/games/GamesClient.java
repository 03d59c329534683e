package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Games client, which is served by no registry and talks to Google's sign-in
 * and games servers. Connecting signs in the device's first Google account (from AccountManager),
 * or fails with SIGN_IN_REQUIRED when there is none. Calls that answer at once need it connected.
 * The games data it is given (best scores, achievement states) is kept in memory for as long as
 * the client lives.
 */
public class GamesClient
{
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context context;
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    private Account account;

    /** The best score on each leaderboard, by leaderboard id. */
    public final Map<String, Long> bestScores = new HashMap<String, Long>();
    /** The state of each achievement this client unlocked or incremented, by achievement id. */
    public final Map<String, Integer> achievementStates = new LinkedHashMap<String, Integer>();

    public GamesClient(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
    {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    public void connect()
    {
        // Reads only AccountManager and calls back before returning, whereas the Play Games client
        // signs in through Google's servers and reports the outcome later.
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 0) {
            connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
            return;
        }
        account = accounts[0];
        connectionCallbacks.onConnected(null);
    }

    public void disconnect()
    {
        account = null;
    }

    public boolean isConnected()
    {
        return account != null;
    }

    /** The games calls that answer at once throw this way on a client that is not connected. */
    public void checkConnected()
    {
        if (!isConnected()) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
    }

    String getAccountName()
    {
        return account.name;
    }
}
