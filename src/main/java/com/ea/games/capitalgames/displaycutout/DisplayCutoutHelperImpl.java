/*
 * Tracks the safe-area insets around a display cutout and reports them to one listener. install
 * registers this object as the content view's insets listener. On API 28 or later, each insets
 * pass reads the cutout's safe insets into a new Rect, stores it and pushes it to the listener.
 * Setting a listener immediately replays the stored Rect, so a listener set after the first pass
 * still gets the current value.
 */
package com.ea.games.capitalgames.displaycutout;

import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.RequiresApi;

import com.ea.games.capitalgames.SafeInsetsChangedListener;

@SuppressWarnings("NullableProblems")
@RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
class DisplayCutoutHelperImpl
    implements DisplayCutoutHelper, View.OnApplyWindowInsetsListener
{
    /**
     * Stays all zero until the first insets pass on API 28 or later, and always stays zero on
     * older versions.
     */
    private Rect                   safeInsets = new Rect( 0, 0, 0, 0 );
    private SafeInsetsChangedListener listener;

    /***************************************************************
     *
     * Public Methods
     *
     **************************************************************/
    @Override
    public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets)
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {   // Display cutouts are only reported from API 28 onwards
            DisplayCutout dc = insets.getDisplayCutout();

            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;

            if ( dc != null )
            {
                left = dc.getSafeInsetLeft();
                right = dc.getSafeInsetRight();
                top = dc.getSafeInsetTop();
                bottom = dc.getSafeInsetBottom();
            }

            // With no cutout the four sides stay zero, and the listener is still called with that
            // empty Rect; a fresh Rect is made each pass, leaving the one handed out earlier
            // unchanged.
            safeInsets = new Rect( left, top, right, bottom );
            handleSafeInsetsChanged( safeInsets );
        }

        // Let the view apply its own handling of the insets.
        return v.onApplyWindowInsets( insets );
    }

    @Override
    public void setSafeInsetsChangedListener(final SafeInsetsChangedListener listener)
    {
        this.listener = listener;
        handleSafeInsetsChanged(safeInsets);
    }

    @Override
    public void install(View contentView)
    {
        contentView.setOnApplyWindowInsetsListener( this );
    }

    /***************************************************************
     *
     * Private Methods
     *
     **************************************************************/
    private void handleSafeInsetsChanged(final Rect newInsets)
    {
        if (listener != null)
            listener.onSafeInsetsChanged(newInsets);
    }
}
