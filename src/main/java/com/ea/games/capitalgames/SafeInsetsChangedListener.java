/*
 * A single-method callback, so a lambda or a method reference such as List::add can serve as the
 * listener.
 */
package com.ea.games.capitalgames;

import android.graphics.Rect;

/**
 * Implemented by the game's scripts to receive the safe insets around display cutouts.
 */
public interface SafeInsetsChangedListener
{
    void onSafeInsetsChanged(Rect safeInsets);
}
