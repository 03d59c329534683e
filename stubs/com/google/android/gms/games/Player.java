package com.google.android.gms.games;

/**
 * Stand-in for a Play Games player (see GamesClient): the signed-in account's name.
 */
public class Player
{
    private final String displayName;

    Player(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
