/*
 * Broadcast receiver that hands each received intent to the downloader marshaller, which starts
 * the download service only if it finds work left; a missing own package is printed and ignored.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Restarts the download service when the downloader's alarm fires.
 */
public class s3eGoogleAPKDownloaderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The received alarm intent takes the place of the notification pending intent here.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    s3eGoogleAPKDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
