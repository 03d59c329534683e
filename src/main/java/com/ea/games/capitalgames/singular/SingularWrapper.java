/*
 * Tracks the player id and whether the session has started, around the static calls of the
 * Singular SDK. Each method except startSession and setPlayerId does nothing until startSession
 * has run. A player id set before that is only stored, and startSession then passes it to the
 * config as the custom user id.
 */
package com.ea.games.capitalgames.singular;

import android.app.Application;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

/**
 * This class wraps the Singular sdk, holding the application it is initialized with
 * and checking whether it's initialized before each call.
 */
public class SingularWrapper {

    private final Application application;
    private String playerId;
    private boolean isInitialized;

    public SingularWrapper(Application application) {
        this.application = application;
        isInitialized = false;
    }

    // To be called externally
    public void startSession(String singularAPIKey, String singularAPISecret) {
        SingularConfig config = new SingularConfig(singularAPIKey, singularAPISecret);

        // The empty string that unsetPlayerId stores counts as having no id.
        if (playerId != null && !playerId.isEmpty()) {
            config.withCustomUserId(playerId);
        }

        Singular.init(application, config);
        Singular.trackingOptIn();
        isInitialized = true;
    }

    // To be called externally
    public void setPlayerId(String playerId) {
        if (isInitialized) {
            Singular.setCustomUserId(playerId);
        }
        // The id is stored even after initialization, so a later startSession call uses the newest
        // value.
        this.playerId = playerId;
    }

    // To be called externally
    public void unsetPlayerId() {
        if (isInitialized) {
            Singular.unsetCustomUserId();
        }
        this.playerId = "";
    }

    public void setPlayerIsUnder13() {
        if (isInitialized) {
            Singular.trackingUnder13();
        }
    }

    public void setGlobalProperty(String property, String value) {
        if (isInitialized) {
            // true to overwrite previous value
            Singular.setGlobalProperty(property, value, true);
        }
    }

    public void unsetGlobalProperty(String property) {
        if (isInitialized) {
            Singular.unsetGlobalProperty(property);
        }
    }

    public void sendBasicEvent(String key) {
        if (isInitialized) {
            Singular.event(key);
        }
    }

    /**
     * Like the other forwarding calls, this is dropped without any log or error when startSession
     * has not been called.
     */
    public void sendRevenueEvent(String key, Double value) {
        if (isInitialized) {
            Singular.revenue(key, value);
        }
    }
}
