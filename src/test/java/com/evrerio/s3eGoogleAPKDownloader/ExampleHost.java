package com.evrerio.s3eGoogleAPKDownloader;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.ideaworks3d.marmalade.LoaderAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

/**
 * The host's part, under Robolectric (the Android host): the engine's activity forwards its
 * lifecycle to the extension, Android binds and starts the download service, the Play Store puts
 * the file in place, and the native side calls the extension. Run it with
 * mvn -q test -Dtest=ExampleHost -Dfile=PATH -DversionCode=V -DpackSize=N -DallowCellular=true
 * -Dcancel=true -Dvalidate=true (each property is optional).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The engine's activity: registers itself and forwards its lifecycle to the listener. */
    public static class HostActivity extends Activity {
        final s3eGoogleAPKDownloader listener = new s3eGoogleAPKDownloader();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LoaderAPI.setActivity(this);
            listener.onActivityCreate(savedInstanceState);
        }

        @Override
        protected void onStart() {
            super.onStart();
            listener.onActivityStart();
        }

        @Override
        protected void onStop() {
            listener.onActivityWillStop();
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            listener.onActivityDestroy();
            super.onDestroy();
        }
    }

    /** Android's part that Robolectric leaves undone: bindService reaches the service's binder. */
    static void bindServiceTo(IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), s3eGoogleAPKDownloaderService.class),
                binder);
    }

    /**
     * Android's part that Robolectric leaves undone: each started intent runs on the service.
     * Robolectric lists bindService's intents too; only started ones carry the PendingIntent.
     */
    static void runStartedServices(s3eGoogleAPKDownloaderService service) {
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT))
                service.onStartCommand(intent, 0, 1);
            shadowOf(getMainLooper()).idle();
        }
    }

    static ActivityController<HostActivity> launchHost() {
        return Robolectric.buildActivity(HostActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The Play Store's part: the file in the app's OBB folder, under the expected name. */
    static void placeExpansionFile(byte[] content, int versionCode) throws Exception {
        File target = new File(Helpers.generateSaveFileName(LoaderAPI.getActivity(),
                Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), true, versionCode)));
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), content);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowEnvironment.addExternalDir("sdcard");
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        s3eGoogleAPKDownloaderService service = Robolectric.buildService(s3eGoogleAPKDownloaderService.class).create().get();
        bindServiceTo(service.onBind(null));
        ActivityController<HostActivity> host = launchHost().setup();
        runStartedServices(service);

        int versionCode = Integer.getInteger("versionCode", 1);
        int packSize = Integer.getInteger("packSize", 0);
        boolean allowCellular = Boolean.parseBoolean(System.getProperty("allowCellular", "true"));
        if (System.getProperty("file") != null) {
            placeExpansionFile(Files.readAllBytes(new File(System.getProperty("file")).toPath()), versionCode);
        }
        s3eGoogleAPKDownloader.m_Activity.s3eGoogleAPKDownloaderInitialize(versionCode, packSize, allowCellular);
        runStartedServices(service);
        if (Boolean.getBoolean("cancel")) {
            s3eGoogleAPKDownloader.m_Activity.s3eGoogleAPKDownloaderCancelDownload();
            runStartedServices(service);
            s3eGoogleAPKDownloader.m_Activity.s3eGoogleAPKDownloaderInitialize(versionCode, packSize, allowCellular);
            runStartedServices(service);
        }
        if (Boolean.getBoolean("validate")) {
            s3eGoogleAPKDownloader.m_Activity.validateXAPKZipFiles();
            background.runAll();
            shadowOf(getMainLooper()).idle();
        }
        host.pause().stop().destroy();
    }
}
