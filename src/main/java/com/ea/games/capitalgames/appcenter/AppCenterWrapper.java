/*
 * Stores the Application given at construction in a final field; the class has no other state or
 * behavior.
 */
package com.ea.games.capitalgames.appcenter;

import android.app.Application;

/**
 * Holds the application that App Center is used with. The activity keeps one for its life.
 */
public class AppCenterWrapper {

    private final Application application;

    public AppCenterWrapper(Application application) {
        this.application = application;
    }
}
