/*
 * A helper is attached with install on the content view, and the listener set on it receives each
 * new set of safe insets.
 */
package com.ea.games.capitalgames.displaycutout;

import android.view.View;

import com.ea.games.capitalgames.SafeInsetsChangedListener;

/**
 * Follows the safe insets of the content view and hands them to a listener.
 */
public interface DisplayCutoutHelper
{
    void install(View contentView);

    void setSafeInsetsChangedListener(SafeInsetsChangedListener listener);
}
