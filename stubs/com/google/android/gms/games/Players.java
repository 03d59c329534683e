package com.google.android.gms.games;

/**
 * Stand-in for the Play Games players API (see GamesClient).
 */
public final class Players
{
    /** @return the signed-in player; throws when the client is not connected. */
    public Player getCurrentPlayer(GamesClient client)
    {
        client.checkConnected();
        // The name here is the device account's name, whereas Play Games gives the player's chosen
        // gamer name.
        return new Player(client.getAccountName());
    }
}
