/*
 * Drives the extension through the example host's activity under Robolectric, with the native
 * callbacks shadowed into a list of strings. Before each test, the download service is built by
 * hand, bound through a Handler that records and forwards every request, and the host activity is
 * set up, so the client connects as it would on a device. Each test then asserts three things in
 * order: the requests the client sent, the log lines, and the native calls. Most tests use
 * versionCode 3 and packSize 1000, which matches the path computed in setup.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import static android.os.Looper.getMainLooper;
import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evrerio.s3eGoogleAPKDownloader.ExampleHost.HostActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The downloader's uses, run as the example host runs them, with the native side observed by a shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evrerio.s3eGoogleAPKDownloader",
        shadows = s3eGoogleAPKDownloaderTest.NativeSide.class)
public class s3eGoogleAPKDownloaderTest {

    /**
     * With the extension's package listed in instrumentedPackages, Robolectric routes the static
     * native callbacks of s3eGoogleAPKDownloader to these methods instead of a native library.
     */
    @Implements(s3eGoogleAPKDownloader.class)
    public static class NativeSide {
        /**
         * Static, so it would carry calls from one test into the next; startHost clears it first.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void native_onResponseCallback(int error) {
            calls.add("response " + error);
        }

        @Implementation
        protected static void native_onDownloadUpdate(float per) {
            // Float concatenation gives strings such as "update 0.25", which the progress test
            // compares exactly.
            calls.add("update " + per);
        }

        @Implementation
        protected static void native_onDownloadCompleteCallback(String path) {
            calls.add("complete " + path);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the client sent the service, as "what:arg1" (see DownloaderServiceMarshaller). */
    private final List<String> requests = new ArrayList<>();
    /**
     * The client's Messenger, taken from the replyTo of the client-update request; sendState and
     * the progress test post to it, so it must have been captured during setup.
     */
    private Messenger client;
    private s3eGoogleAPKDownloaderService service;
    private ActivityController<HostActivity> host;
    private s3eGoogleAPKDownloader listener;
    private String path;

    @Before
    public void startHost() {
        NativeSide.calls.clear();
        ShadowEnvironment.addExternalDir("sdcard");
        // Robolectric does not create a bound service on its own, so the service is created here
        // and its binder is handed to bindService through the relay below.
        service = Robolectric.buildService(s3eGoogleAPKDownloaderService.class).create().get();
        Messenger serviceMessenger = new Messenger(service.onBind(null));
        // Relays each request to the service and records it.
        ExampleHost.bindServiceTo(new Messenger(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                requests.add(msg.what + ":" + msg.arg1);
                // In this setup only the client-update request carries a replyTo.
                if (msg.replyTo != null)
                    client = msg.replyTo;
                try {
                    // A copy is forwarded because the looper still owns the message being handled;
                    // sending it again while it is in use would fail.
                    serviceMessenger.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    // Turns the checked exception into a test failure instead of swallowing it.
                    throw new AssertionError(e);
                }
            }
        }).getBinder());
        // setup() runs create, start and resume, so the listener gets onActivityCreate and
        // onActivityStart and the client binds.
        host = ExampleHost.launchHost().setup();
        listener = host.get().listener;
        // Delivers the bind and the first exchange, such as the service's idle state, before any
        // test starts.
        ExampleHost.runStartedServices(service);
        // The main expansion file for versionCode 3, under the application's OBB folder.
        path = Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 3));
        new File(path).delete(); // the external dir outlives a test
    }

    /**
     * Matches the whole message exactly, across every log line of the current test.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    /**
     * Plays the service's part: posts a state change to the client's Messenger, and idles the main
     * looper so the listener handles it before the caller asserts.
     */
    private void sendState(int state) throws RemoteException {
        client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void lifecycleConnectsTheServiceAndDisconnects() {
        // onActivityCreate registers the listener as the static m_Activity through which the
        // native side reaches it.
        assertSame(listener, s3eGoogleAPKDownloader.m_Activity);
        assertEquals(List.of("3:1", "4:0"), requests); // cellular flag, then the client's messenger
        assertTrue(logged("IDownloaderClient.STATE_IDLE:")); // the service's state came back
        // Stopping the host makes the listener disconnect, which shows up as one unbound
        // connection.
        host.stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // allowCellular is set to false before the restart, so the reconnect that follows sends no
        // cellular flag.
        listener.s3eGoogleAPKDownloaderInitialize(3, 1000, false);
        requests.clear();
        host.start();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("4:0"), requests); // no cellular flag when it is not allowed
        listener.s3eGoogleAPKDownloaderInitialize(3, 1000, true); // sAllowCellular is static: restored

        // Makes unbindService throw IllegalArgumentException; the expected log shows the listener
        // catches it and logs the exception's message, which is null here.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        listener.onActivityWillStop();
        assertTrue(logged("mDownloaderClientStub.disconnect error null"));
    }

    /**
     * 1000 bytes match the packSize of 1000, so completion is reported during initialize itself,
     * with no service run or looper idle.
     */
    @Test
    public void initializeReportsAFileInPlaceBeforeReturning() throws Exception {
        ExampleHost.placeExpansionFile(new byte[1000], 3);
        listener.s3eGoogleAPKDownloaderInitialize(3, 1000, true);
        assertEquals(List.of("complete " + path), NativeSide.calls);
    }

    @Test
    public void initializeWithAFileOfAnotherSizeDownloads() throws Exception {
        // 999 bytes differ from the expected 1000, so the size check fails and the service path is
        // taken; with no licensing server, that path ends in response 1.
        ExampleHost.placeExpansionFile(new byte[999], 3);
        listener.s3eGoogleAPKDownloaderInitialize(3, 1000, true);
        ExampleHost.runStartedServices(service);
        assertEquals(List.of("response 1"), NativeSide.calls);
    }

    @Test
    public void missingFileStartsTheServiceWhichTheLicensingServerRefuses() {
        listener.s3eGoogleAPKDownloaderInitialize(3, 1000, true);
        ExampleHost.runStartedServices(service);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, which the service's start must have produced.
        Intent reopen = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(HostActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, reopen.getAction());
        assertTrue(reopen.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The reopen intent must bring back the existing host task rather than stack a new
        // activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, reopen.getFlags());
        // The unlicensed failure maps to response code 1, as in the table in
        // statesMapToResponseCodes.
        assertTrue(logged("IDownloaderClient.STATE_FAILED_UNLICENSED:"));
        assertEquals(List.of("response 1"), NativeSide.calls);
    }

    @Test
    public void cancelPausesAndTheNextInitializeResumes() {
        requests.clear();
        listener.s3eGoogleAPKDownloaderCancelDownload();
        shadowOf(getMainLooper()).idle();
        // The pause request comes back as STATE_PAUSED_BY_REQUEST, which maps to code 0, so the
        // native side hears nothing.
        assertTrue(logged("IDownloaderClient.STATE_PAUSED_BY_REQUEST:"));
        assertEquals(List.of(), NativeSide.calls);

        listener.s3eGoogleAPKDownloaderInitialize(3, 1000, false);
        ExampleHost.runStartedServices(service);
        // After a cancel, initialize resumes the connected service instead of starting it again,
        // which the next assertion confirms.
        assertEquals(List.of("1:0", "2:0"), requests); // pause; then continue, with no cellular flag
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .noneMatch(intent -> intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)));
        assertEquals(List.of("response 1"), NativeSide.calls); // the resumed attempt is refused

        requests.clear();
        listener.s3eGoogleAPKDownloaderCancelDownload();
        listener.s3eGoogleAPKDownloaderInitialize(3, 1000, true); // sAllowCellular is static: restored
        shadowOf(getMainLooper()).idle();
        // Nothing is delivered until the looper idles, and the three requests then arrive in the
        // order sent: pause, then the cellular flag, then continue.
        assertEquals(List.of("1:0", "3:1", "2:0"), requests);
    }

    @Test
    public void cancelBeforeAnyConnectionDoesNothing() {
        // Never connected to the service, so there is no service proxy: cancel must do nothing,
        // and initialize falls back to starting the service with the notification's PendingIntent.
        s3eGoogleAPKDownloader unconnected = new s3eGoogleAPKDownloader();
        unconnected.s3eGoogleAPKDownloaderCancelDownload();
        unconnected.s3eGoogleAPKDownloaderInitialize(3, 1000, true);
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)));
    }

    @Test
    public void statesMapToResponseCodes() throws Exception {
        // Each pair is a state and its expected response code; 99 stands for any state not in the
        // list and maps to 1, and code 0 means no native call at all. STATE_COMPLETED is left out
        // because it reports a path, not a code.
        int[][] expected = {{STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, 2},
                {STATE_PAUSED_SDCARD_UNAVAILABLE, 3}, {STATE_FAILED_SDCARD_FULL, 4},
                {STATE_FAILED_UNLICENSED, 1}, {STATE_FAILED_FETCHING_URL, 1}, {STATE_FAILED, 1},
                {99, 1}, {STATE_IDLE, 0}, {STATE_FETCHING_URL, 0}, {STATE_CONNECTING, 0},
                {STATE_DOWNLOADING, 0}, {STATE_PAUSED_BY_REQUEST, 0},
                {STATE_PAUSED_NEED_CELLULAR_PERMISSION, 0}, {STATE_PAUSED_ROAMING, 0},
                {STATE_FAILED_CANCELED, 0}};
        for (int[] stateAndCode : expected) {
            // Cleared each round, so each assertion sees only the calls from its own state.
            NativeSide.calls.clear();
            sendState(stateAndCode[0]);
            assertEquals("state " + stateAndCode[0],
                    stateAndCode[1] == 0 ? List.of() : List.of("response " + stateAndCode[1]),
                    NativeSide.calls);
        }
    }

    @Test
    public void completedIsReportedOnceUntilTheNextInitialize() throws Exception {
        listener.s3eGoogleAPKDownloaderInitialize(3, 1000, true);
        sendState(STATE_COMPLETED);
        sendState(STATE_COMPLETED);
        // Without the file in place, each COMPLETED state checks for it again and reports a
        // failure.
        assertEquals(List.of("response 1", "response 1"), NativeSide.calls); // no file: checks again

        NativeSide.calls.clear();
        ExampleHost.placeExpansionFile(new byte[1000], 3);
        sendState(STATE_COMPLETED);
        sendState(STATE_COMPLETED);
        listener.s3eGoogleAPKDownloaderInitialize(3, 1000, true);
        sendState(STATE_COMPLETED);
        // Once the file is in place, the two COMPLETED states, the initialize and the last
        // COMPLETED state together yield three completions.
        assertEquals(List.of("complete " + path, "complete " + path, "complete " + path), NativeSide.calls);
    }

    @Test
    public void progressIsReportedAsAFraction() throws Exception {
        Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS);
        Bundle data = new Bundle();
        // 300 of 1200 bytes gives 300 / 1200 = 0.25, the fraction passed to the native side.
        data.putSerializable(DownloaderClientMarshaller.PARAM_PROGRESS, new DownloadProgressInfo(1200, 300, 0, 0));
        msg.setData(data);
        client.send(msg);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("update 0.25"), NativeSide.calls);
    }

    /** A zip with one stored entry; corrupt changes its first stored byte, not its CRC. */
    private static byte[] zip(boolean corrupt) throws Exception {
        byte[] content = new byte[1000];
        CRC32 crc = new CRC32();
        crc.update(content);
        ZipEntry entry = new ZipEntry("a");
        // A STORED entry must have its size and CRC set before putNextEntry, or ZipOutputStream
        // rejects it.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(entry);
            zip.write(content);
        }
        byte[] bytes = out.toByteArray();
        // The content is all zeros, so the first stored byte becomes 1 while the header keeps the
        // CRC of 1000 zeros.
        if (corrupt)
            bytes[31]++; // after the 30-byte local header and the 1-byte name
        return bytes;
    }

    /**
     * Places the file and initializes with packSize as the expected size. The calls are then
     * cleared, because initialize alone may report completion when the sizes match. AsyncTask work
     * is held in a paused executor, so the validation runs only at runAll, and the idle that
     * follows delivers what it posts to the main thread. The returned list is the shared static
     * one.
     */
    private List<String> validate(byte[] file, int packSize) throws Exception {
        ExampleHost.placeExpansionFile(file, 3);
        listener.s3eGoogleAPKDownloaderInitialize(3, packSize, true);
        NativeSide.calls.clear();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        listener.validateXAPKZipFiles();
        background.runAll();
        shadowOf(getMainLooper()).idle();
        return NativeSide.calls;
    }

    @Test
    public void validationReportsAZipWhoseEntriesAllMatch() throws Exception {
        byte[] file = zip(false);
        // The size matches and every entry's CRC matches, so exactly one completion is reported.
        assertEquals(List.of("complete " + path), validate(file, file.length));
    }

    @Test
    public void validationReportsNothingForAMismatchOrAMissingFile() throws Exception {
        byte[] file = zip(true);
        assertEquals(List.of(), validate(file, file.length));
        assertTrue(logged("CRC does not match for entry: a"));
        // Both zips are the same length, so packSize one byte larger makes the file count as
        // missing.
        assertEquals(List.of(), validate(zip(false), file.length + 1));
    }

    @Test
    public void destroyStopsTheValidationWhichThenReportsCompletion() throws Exception {
        // Destroying first makes validation stop, and the corrupt zip is reported as complete.
        listener.onActivityDestroy();
        byte[] file = zip(true);
        assertEquals(List.of("complete " + path), validate(file, file.length));
    }

    @Test
    public void withoutANetworkTheAlarmReceiverRestartsTheService() {
        // No active network makes the URL fetch fail, which maps to response 1 and leaves an alarm
        // scheduled.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        listener.s3eGoogleAPKDownloaderInitialize(3, 1000, true);
        ExampleHost.runStartedServices(service);
        assertTrue(logged("IDownloaderClient.STATE_FAILED_FETCHING_URL:"));
        assertEquals(List.of("response 1"), NativeSide.calls);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(s3eGoogleAPKDownloaderAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // Robolectric does not fire alarms, so the receiver is called directly with the alarm's
        // saved intent.
        new s3eGoogleAPKDownloaderAlarmReceiver().onReceive(app, fired);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(s3eGoogleAPKDownloaderService.class.getName(), restart.getComponent().getClassName());
        // The restart carries the notification's PendingIntent, so the restarted service can post
        // its notification again.
        assertTrue(restart.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT) != null);
    }

    @Test
    public void declaredServiceReadsNoKeyWhenNoAssetShips() throws Exception {
        // getServiceInfo throws NameNotFoundException when the service is not declared in the
        // manifest, so reaching the next line proves the declaration.
        app.getPackageManager().getServiceInfo(new ComponentName(app, s3eGoogleAPKDownloaderService.class), 0);
        // With no key asset, getPublicKey returns an empty string and logs the
        // FileNotFoundException instead of throwing.
        assertEquals("", service.getPublicKey());
        assertTrue(logged("getPublicKey FileNotFoundException"));
    }
}
