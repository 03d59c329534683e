package com.google.android.gms.games;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.UUID;

/**
 * Stand-in for the Play Games entry point (see GamesClient). A server auth code is a new random
 * one-time code, given only to a connected client.
 */
public final class Games
{
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();

    public interface GetServerAuthCodeResult extends Result
    {
        String getCode();
    }

    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GamesClient client, String serverClientId)
    {
        final boolean connected = client.isConnected();
        // The code is a random UUID made on the device, whereas Play Games obtains a one-time code
        // from Google's servers.
        final String code = connected ? UUID.randomUUID().toString() : null;
        final Status status = connected ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
        return PendingResults.immediatePendingResult((GetServerAuthCodeResult) new GetServerAuthCodeResult() {
            @Override
            public String getCode() { return code; }

            @Override
            public Status getStatus() { return status; }
        });
    }
}
