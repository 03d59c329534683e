package com.singular.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Singular attribution SDK, which is served by no registry. It reports nothing to
 * Singular's servers: each call is logged under the tag "Singular" with the values it is given.
 */
public class Singular
{
    private static final String LOG_TAG = "Singular";

    public static void init(Context context, SingularConfig config)
    {
        Log.i(LOG_TAG, "init key=" + config.apiKey + " customUserId=" + config.customUserId);
    }

    public static void trackingOptIn()
    {
        Log.i(LOG_TAG, "trackingOptIn");
    }

    public static void trackingUnder13()
    {
        Log.i(LOG_TAG, "trackingUnder13");
    }

    public static void setCustomUserId(String customUserId)
    {
        Log.i(LOG_TAG, "setCustomUserId " + customUserId);
    }

    public static void unsetCustomUserId()
    {
        Log.i(LOG_TAG, "unsetCustomUserId");
    }

    public static void setGlobalProperty(String key, String value, boolean overrideExisting)
    {
        Log.i(LOG_TAG, "setGlobalProperty " + key + "=" + value + " override=" + overrideExisting);
    }

    public static void unsetGlobalProperty(String key)
    {
        Log.i(LOG_TAG, "unsetGlobalProperty " + key);
    }

    public static void event(String name)
    {
        Log.i(LOG_TAG, "event " + name);
    }

    public static void revenue(String currency, double amount)
    {
        Log.i(LOG_TAG, "revenue " + currency + " " + amount);
    }
}
