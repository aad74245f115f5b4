/*
 * Stand-in for Google Play's downloader library (not served by any registry): one progress
 * report. Serializable, so that it crosses a Messenger in a Bundle.
 */
package com.google.android.vending.expansion.downloader;

import java.io.Serializable;

public class DownloadProgressInfo implements Serializable {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining; // ms
    public float mCurrentSpeed; // bytes per ms

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining,
            float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
