/*
 * Deletes a directory tree depth first: each child goes before its parent, because File.delete
 * removes a directory only once it is empty.
 */
package com.ea.games.capitalgames;

import java.io.File;

/**
 * File helpers for the activity.
 */
public class CapitalGamesUtils
{
    /**
     * Deletes the folder with everything in it. A plain file is deleted as it is.
     */
    public static void deleteFolderRecursively(File folder)
    {
        // listFiles returns null for a plain file or an unreadable directory, so the recursion
        // stops there and only the delete below runs.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolderRecursively(child);
            }
        }
        folder.delete();
    }
}
