/*
 * Stand-in for Google Play's licensing server, which can't be had here. It always refuses,
 * whatever key and salt it is given: no setting, start or date passes it.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.util.Log;

class LicensingServer {
    static boolean allowsAccess(Context context, String publicKey, byte[] salt) {
        Log.d("LicensingServer", "refused " + context.getPackageName() + " (key of "
                + publicKey.length() + " chars, salt of " + salt.length + " bytes)");
        return false;
    }
}
