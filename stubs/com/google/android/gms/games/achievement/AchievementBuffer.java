package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for a loaded set of achievements (see com.google.android.gms.games.GamesClient).
 * Closing it releases the achievements.
 */
public class AchievementBuffer implements Iterable<Achievement>
{
    private final List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements)
    {
        this.achievements = new ArrayList<Achievement>(achievements);
    }

    @Override
    public Iterator<Achievement> iterator()
    {
        return achievements.iterator();
    }

    public void close()
    {
        achievements.clear();
    }
}
