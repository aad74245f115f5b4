/*
 * Stand-in for Google Play's downloader library (not served by any registry): the client's stub,
 * which binds the download service and receives its messages, and the start of the service.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final String PARAM_PROGRESS = "progress";
    /** The notification's PendingIntent, in the intents that start the service. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 1;

    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new Stub(client, downloaderService);
    }

    /**
     * Starts the service, whose notification opens notificationClient. Which files are needed is
     * known only once the licensing server names them, so a download is always required.
     */
    public static int startDownloadServiceIfRequired(Context context,
            PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
        context.startService(new Intent(context, serviceClass)
                .putExtra(EXTRA_PENDING_INTENT, notificationClient));
        return DOWNLOAD_REQUIRED;
    }

    /** The form for the alarm receiver: its intent carries the notification's PendingIntent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    private static class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Class<?> mDownloaderServiceClass;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        mClient.onDownloadStateChanged(msg.arg1);
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        msg.getData().setClassLoader(DownloadProgressInfo.class.getClassLoader());
                        mClient.onDownloadProgress(
                                (DownloadProgressInfo) msg.getData().getSerializable(PARAM_PROGRESS));
                        break;
                }
            }
        });

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mClient.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Stub(IDownloaderClient client, Class<?> downloaderService) {
            mClient = client;
            mDownloaderServiceClass = downloaderService;
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }

        @Override
        public void connect(Context c) {
            c.bindService(new Intent(c, mDownloaderServiceClass), mConnection,
                    Context.BIND_AUTO_CREATE);
        }

        @Override
        public void disconnect(Context c) {
            c.unbindService(mConnection);
        }
    }
}
