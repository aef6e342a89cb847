/*
 * Robolectric tests for downloading an ad's app. Each test starts the server, builds a plain
 * Activity and an AdInfo that points at the server's demo apk, then calls
 * DownloadHandler.handleDownload. Host plays the system's part: it finishes the DownloadManager
 * request, installs the apk and broadcasts PACKAGE_ADDED, and these reach ADReceiver and the
 * services it starts. The stored DownloadRecord is read back by ad id. Server reports are counted
 * by type: 2 once the download is queued, 4 once it completes and 5 once the app is installed.
 */
package com.talrinex.zplayad.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import adserver.StubAdServer;

import com.talrinex.zplayad.core.db.DownloadDao;
import com.talrinex.zplayad.entity.AdInfo;
import com.talrinex.zplayad.entity.DownloadRecord;
import com.talrinex.zplayad.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/** App download from an ad: DownloadHandler, ADReceiver and OpenPkgService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {
    StubAdServer server;
    Activity activity;
    AdInfo ad;

    @Before
    public void start() throws Exception {
        server = Host.start(Host.DEFAULT_INVENTORY, "wifi");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new AdInfo();
        ad.setAdId("banner-download");
        ad.setRequestId("req-1");
        ad.setDownloadUrl(server.baseUrl() + "files/demo-app.apk");
        ad.setPackageName("com.talrinex.demoapp");
        ad.setFileName("demo-app.apk");
        ad.setVersionCode(3);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Looks the record up by the adid column; this returns null once the record has been removed,
     * as happens after install.
     */
    DownloadRecord record() {
        return DownloadDao.getInstance(activity).queryBy("adid", "banner-download");
    }

    ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Sets the status on the shadow DownloadManager request behind the stored id, so a download
     * can look failed or finished without running.
     */
    void setStatus(int status) {
        long id = Long.parseLong(record().getDownloadId());
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads().getRequest(id))).setStatus(status);
    }

    int reports(int type) {
        return (int) server.reports().stream().filter(r -> r.optInt("type") == type).count();
    }

    @Test
    public void downloadIsInstalledAndTheNewAppActivatedOnce() throws Exception {
        DownloadHandler.handleDownload(activity, ad);
        Host.await(() -> reports(2) == 1);
        // finishDownload copies the apk from the server to the request's destination, marks the
        // request successful and broadcasts completion, which ADReceiver answers with an install.
        File apk = Host.finishDownload(Long.parseLong(record().getDownloadId()));
        Host.await(() -> reports(4) == 1);
        // Status 2 marks the download as complete, and the package name is now on the record.
        assertEquals(2, record().getStatus());
        assertEquals("com.talrinex.demoapp", record().getPackageName());
        // The installer is started with the apk MIME type and a URI whose path is the downloaded
        // file.
        Intent installer = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());

        Host.install(apk);
        Host.await(() -> reports(5) == 1);
        // After install, the record must be deleted, the apk removed and the new app's launcher
        // activity started.
        assertNull(record());
        assertFalse(apk.exists());
        assertEquals("com.talrinex.demoapp", shadowOf(Host.app()).getNextStartedActivity().getComponent().getPackageName());
        // A repeated PACKAGE_ADDED for the same package must add no report, so the total stays at
        // three (types 2, 4 and 5).
        Host.packageAdded("com.talrinex.demoapp");
        Host.settle(300);
        assertEquals(3, server.reports().size());
    }

    @Test
    public void installedVersionAsNewOpensTheAppInsteadOfDownloading() throws Exception {
        // The demo apk is installed beforehand, so handleDownload must start the app with
        // ACTION_MAIN and enqueue nothing.
        Host.install(new File("target/demo-app.apk"));
        DownloadHandler.handleDownload(activity, ad);
        assertEquals(Intent.ACTION_MAIN, shadowOf(Host.app()).getNextStartedActivity().getAction());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void failedDownloadIsDownloadedAgain() throws Exception {
        DownloadHandler.handleDownload(activity, ad);
        String first = record().getDownloadId();
        // After the first request fails, the next handleDownload must enqueue a second request
        // under a new download id.
        setStatus(DownloadManager.STATUS_FAILED);
        DownloadHandler.handleDownload(activity, ad);
        assertEquals(2, downloads().getRequestCount());
        assertNotEquals(first, record().getDownloadId());
    }

    @Test
    public void successfulDownloadWhoseFileIsGoneIsDownloadedAgain() throws Exception {
        DownloadHandler.handleDownload(activity, ad);
        String first = record().getDownloadId();
        // The status is successful but no file was ever written, so the app is downloaded again
        // and no installer is started.
        setStatus(DownloadManager.STATUS_SUCCESSFUL);
        DownloadHandler.handleDownload(activity, ad);
        assertEquals(2, downloads().getRequestCount());
        assertNotEquals(first, record().getDownloadId());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }
}
