/*
 * Stand-in for Google Play's downloader library (not served by any registry): the requests that
 * a client sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Hands the service the client's messenger, to which it sends states and progress. */
    void onClientUpdated(Messenger clientMessenger);
}
