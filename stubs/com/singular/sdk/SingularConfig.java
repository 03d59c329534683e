package com.singular.sdk;

/**
 * Stand-in for the Singular SDK's session settings: the app's key and secret, and the custom
 * user id the session starts with.
 */
public class SingularConfig
{
    final String apiKey;
    final String secret;
    String customUserId;

    public SingularConfig(String apiKey, String secret)
    {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withCustomUserId(String customUserId)
    {
        this.customUserId = customUserId;
        return this;
    }
}
