package com.google.android.gms.games;

/**
 * Stand-in for the Play Games players API (see GamesClient).
 */
public final class Players
{
    /** @return the signed-in player, or null when the client is not connected. */
    public Player getCurrentPlayer(GamesClient client)
    {
        return client.isConnected() ? new Player(client.getAccountName()) : null;
    }
}
