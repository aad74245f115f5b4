package com.evrerio.s3eGoogleAPKDownloader;

import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloader service for the expansion files; must be declared in the manifest.
 */
public class s3eGoogleAPKDownloaderService extends DownloaderService {
	private static final String LOG_TAG = "s3eGoogleAPKDownloaderService_JAVA";
	
	// Reads the licensing public key from the app's assets
    public String getPublicKey() {
    	String pubKey = "";
    	try {    		
    		InputStream is = getAssets().open("google_lic_pub_key.txt");
    		int size = is.available();
    		
    		byte[] buffer = new byte[size];
    		is.read(buffer);
    		is.close();
    		pubKey = new String(buffer);                    		    		
    	} catch (FileNotFoundException fnfe) {
    		Log.d(LOG_TAG, "getPublicKey FileNotFoundException");
      	} catch (IOException ioe) {
    		Log.d(LOG_TAG, "getPublicKey IOException");
    	}

	    Log.d(LOG_TAG, "getPublicKey " + pubKey);
	    
	    return pubKey;
    }
    
    /**
     * Used by the preference obfuscater
     */
    private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
    
    /**
     * Used by the preference obfuscater
     */
    public byte[] getSALT() {
        return SALT;
    }

    /**
     * Class name of the alarm receiver that restarts the download.
     */
    public String getAlarmReceiverClassName() {
        return s3eGoogleAPKDownloaderAlarmReceiver.class.getName();
    }
}
