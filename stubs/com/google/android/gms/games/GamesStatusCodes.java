package com.google.android.gms.games;

/**
 * Stand-in for the status codes of Play Games results (see GamesClient).
 */
public final class GamesStatusCodes
{
    public static final int STATUS_OK = 0;
}
