package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games achievements API (see com.google.android.gms.games.GamesClient).
 * Unlocking marks an achievement unlocked and incrementing reveals it (the stand-in knows no step
 * totals); both throw when the client is not connected, and loading then answers SIGN_IN_REQUIRED.
 */
public final class Achievements
{
    private static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    public interface LoadAchievementsResult extends Releasable, Result
    {
        AchievementBuffer getAchievements();
    }

    public void unlock(GamesClient client, String achievementId)
    {
        client.checkConnected();
        client.achievementStates.put(achievementId, Achievement.STATE_UNLOCKED);
    }

    public void increment(GamesClient client, String achievementId, int numSteps)
    {
        client.checkConnected();
        // Only reveals the achievement and keeps no step count, so it never unlocks. Play Games
        // adds the steps and unlocks the achievement when they reach its total.
        if (numSteps > 0) {
            client.achievementStates.putIfAbsent(achievementId, Achievement.STATE_REVEALED);
        }
    }

    public Intent getAchievementsIntent(GamesClient client)
    {
        return new Intent(ACTION_VIEW_ACHIEVEMENTS);
    }

    public PendingResult<LoadAchievementsResult> load(GamesClient client, boolean forceReload)
    {
        final Status status;
        final AchievementBuffer buffer;
        if (client.isConnected()) {
            List<Achievement> achievements = new ArrayList<Achievement>();
            // Lists only achievements this client touched, whereas Play Games returns every
            // achievement defined for the game.
            for (Map.Entry<String, Integer> entry : client.achievementStates.entrySet()) {
                achievements.add(new Achievement(entry.getKey(), entry.getValue()));
            }
            status = Status.RESULT_SUCCESS;
            buffer = new AchievementBuffer(achievements);
        } else {
            status = new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
            buffer = null;
        }
        return PendingResults.immediatePendingResult((LoadAchievementsResult) new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() { return buffer; }

            @Override
            public Status getStatus() { return status; }

            @Override
            public void release() {
                if (buffer != null) {
                    buffer.close();
                }
            }
        });
    }
}
