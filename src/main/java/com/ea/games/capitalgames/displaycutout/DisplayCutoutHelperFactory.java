/*
 * Returns a new DisplayCutoutHelperImpl on every call, with no device check, so each caller gets
 * its own helper.
 */
package com.ea.games.capitalgames.displaycutout;

/**
 * Makes the display cutout helper for this device. Every supported API level (21 and up) has
 * the inset listener that DisplayCutoutHelperImpl needs.
 */
public class DisplayCutoutHelperFactory
{
    public static DisplayCutoutHelper MakeDisplayCutoutHelper()
    {
        return new DisplayCutoutHelperImpl();
    }
}
