package com.google.android.gms.games.achievement;

/**
 * Stand-in for a Play Games achievement (see com.google.android.gms.games.GamesClient).
 */
public class Achievement
{
    public static final int STATE_UNLOCKED = 0;
    /**
     * Play Games also defines STATE_HIDDEN as 2, which this stub leaves out.
     */
    public static final int STATE_REVEALED = 1;

    private final String achievementId;
    private final int state;

    Achievement(String achievementId, int state)
    {
        this.achievementId = achievementId;
        this.state = state;
    }

    public String getAchievementId()
    {
        return achievementId;
    }

    public int getState()
    {
        return state;
    }
}
