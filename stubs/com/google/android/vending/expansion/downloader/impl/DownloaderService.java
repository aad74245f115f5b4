/*
 * Stand-in for Google Play's downloader library (not served by any registry): the download
 * service. Each attempt asks the licensing server for the files; its stand-in always refuses, so
 * nothing is downloaded. With no network the server can't be asked, and an alarm retries later.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Each start or continue request runs one attempt that reports every state it enters through a
 * notification and to any client messenger, then stops the service.
 */
public abstract class DownloaderService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final long RETRY_DELAY_MS = 60 * 1000;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;
    private Messenger mClientMessenger;
    private PendingIntent mPendingIntent;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    // The flags are stored but never read in this stub, whereas the library's
                    // service uses them, for example to allow downloading over a cellular network.
                    mFlags = msg.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    runAttempt();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClientMessenger = msg.replyTo;
                    setState(mState);
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mPendingIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        runAttempt();
        return START_NOT_STICKY;
    }

    private void runAttempt() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName())
                    .putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, mPendingIntent);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + RETRY_DELAY_MS,
                    PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
            setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
        } else if (!LicensingServer.allowsAccess(this, getPublicKey(), getSALT())) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
        stopSelf();
    }

    /** Shows the state in the notification and sends it to the client, if there is one. */
    private void setState(int state) {
        mState = state;
        // The title shows the raw state number, where the library shows a readable text for each
        // state.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Download state " + state)
                .setContentIntent(mPendingIntent)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, notification);
        if (mClientMessenger != null) {
            try {
                mClientMessenger.send(Message.obtain(null,
                        DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
