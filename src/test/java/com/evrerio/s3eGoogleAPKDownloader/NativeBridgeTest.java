/*
 * Checks that the extension keeps working with no native library loaded: a bare activity is
 * registered, a 10-byte expansion file is put in place, and the listener is driven so that each of
 * the three native callbacks is reached once. The test expects each missing callback to leave one
 * log line, in call order, and no exception to end the test.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.ideaworks3d.marmalade.LoaderAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** With no native library loaded, each wrapper logs and its caller goes on. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    @Test
    public void wrappersLogWhenNoNativeLibraryIsLoaded() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // placeExpansionFile builds the file's name from LoaderAPI.getActivity(), so an activity
        // must be registered before the file is placed.
        LoaderAPI.setActivity(Robolectric.setupActivity(Activity.class));
        // Ten bytes under versionCode 1 match the initialize call below, so that call finds the
        // file in place and reaches the completion callback.
        ExampleHost.placeExpansionFile(new byte[10], 1);

        s3eGoogleAPKDownloader listener = new s3eGoogleAPKDownloader();
        listener.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
        // 1 of 2 bytes done, so the progress path reaches the update callback.
        listener.onDownloadProgress(new DownloadProgressInfo(2, 1, 0, 0));
        listener.s3eGoogleAPKDownloaderInitialize(1, 10, true);
        // Only log lines starting with "native method" are kept, so other logging from setup does
        // not affect the comparison.
        assertEquals(List.of("native method native_onResponseCallback not available",
                        "native method native_onDownloadUpdate not available",
                        "native method native_onDownloadCompleteCallback not available"),
                ShadowLog.getLogs().stream().map(log -> log.msg).filter(msg -> msg.startsWith("native method"))
                        .collect(Collectors.toList()));
    }
}
