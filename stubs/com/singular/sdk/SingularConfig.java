/*
 * Chained withCustomUserId calls overwrite one id on the same object.
 */
package com.singular.sdk;

/**
 * Stand-in for the Singular SDK's session settings: the app's key and the custom user id the
 * session starts with. The secret, used only to sign reports to Singular, is not kept.
 */
public class SingularConfig
{
    final String apiKey;
    String customUserId;

    public SingularConfig(String apiKey, String secret)
    {
        this.apiKey = apiKey;
    }

    public SingularConfig withCustomUserId(String customUserId)
    {
        this.customUserId = customUserId;
        return this;
    }
}
