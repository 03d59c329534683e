package com.ea.nimble;

/**
 * Stand-in for EA Nimble core's utilities. Nimble's own native libraries are not part of this
 * project, so a library that is not found is logged and skipped.
 */
public class Utility
{
    public static void loadLibrary(String name)
    {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.w("Nimble", "Native library " + name + " not loaded: " + e.getMessage());
        }
    }
}
