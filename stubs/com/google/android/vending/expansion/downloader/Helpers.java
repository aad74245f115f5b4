/*
 * Stand-in for Google Play's downloader library (not served by any registry): expansion file
 * names and the check that a file is in place.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
    /** Android's naming: main|patch.<versionCode>.<package>.obb */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The file's full path in the app's OBB folder. */
    public static String generateSaveFileName(Context c, String fileName) {
        return new File(c.getObbDir(), fileName).getPath();
    }

    /** True only if the file exists with exactly fileSize bytes; else it may be deleted. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize,
            boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }
}
