package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.games.GamesClient;

/**
 * Stand-in for the Play Games leaderboards API (see GamesClient). A leaderboard keeps the best
 * score submitted to it (submitting throws when the client is not connected); its screen is an
 * intent naming the leaderboard and the player's best score there.
 */
public final class Leaderboards
{
    private static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    private static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    private static final String EXTRA_SCORE = "score";

    public void submitScore(GamesClient client, String leaderboardId, long score)
    {
        client.checkConnected();
        Long best = client.bestScores.get(leaderboardId);
        // Always keeps the larger score, whereas a Play Games leaderboard may rank smaller scores
        // as better.
        if (best == null || score > best) {
            client.bestScores.put(leaderboardId, score);
        }
    }

    public Intent getLeaderboardIntent(GamesClient client, String leaderboardId)
    {
        Intent intent = new Intent(ACTION_VIEW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        Long best = client.bestScores.get(leaderboardId);
        return best == null ? intent : intent.putExtra(EXTRA_SCORE, best.longValue());
    }
}
