package com.google.android.gms.games;

/**
 * Stand-in for the result codes of Play Games screens (see GamesClient).
 */
public final class GamesActivityResultCodes
{
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
