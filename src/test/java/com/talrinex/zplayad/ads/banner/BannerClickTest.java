/*
 * Robolectric tests for tapping a shown banner. show() starts the server with only the named ad,
 * waits for the show report, switches the network and returns the banner's WebView; Host.tap then
 * hands the page's first href to the WebViewClient. Results are checked through server reports by
 * type (1 for a click, 2 after a download is queued), the DownloadManager request count, started
 * intents, dialogs and toasts. banner-download leads to a download, banner-page to an in-app page
 * and banner-browser to a browser intent.
 */
package com.talrinex.zplayad.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import adserver.StubAdServer;

import com.talrinex.zplayad.example.Host;
import com.talrinex.zplayad.example.HostAppExample;
import com.talrinex.zplayad.example.HostAppExample.ExampleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A tap on a shown banner, through BannerWebViewClient.shouldOverrideUrlLoading. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Engine.class)
public class BannerClickTest {
    StubAdServer server;

    /**
     * The network changes only after the banner has shown, so the ad loads over wifi and only the
     * tap sees the chosen network.
     */
    WebView show(String adId, String network) throws Exception {
        HostAppExample.callbacks.clear();
        server = Host.start(Host.inventory(adId), "wifi");
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Host.await(() -> server.reports().size() == 1);
        Host.setNetwork(network);
        // The first WebView under the container, in drawing order, is taken as the banner.
        return Host.views(activity.container, WebView.class).get(0);
    }

    int clickReports() {
        return (int) server.reports().stream().filter(r -> r.optInt("type") == 1).count();
    }

    int downloads() {
        // Counts the requests enqueued with the shadow DownloadManager; the count stays 0 when a
        // click leads to no download.
        return shadowOf((DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void downloadAdOnWifiDownloads() throws Exception {
        // Host.tap returns shouldOverrideUrlLoading's result, which must be true here.
        assertTrue(Host.tap(show("banner-download", "wifi")));
        Host.await(() -> clickReports() == 1 && server.reports().stream().anyMatch(r -> r.optInt("type") == 2));
        assertEquals(1, downloads());
    }

    @Test
    public void pageAdOpensTheInAppPage() throws Exception {
        Host.tap(show("banner-page", "wifi"));
        Host.await(() -> clickReports() == 1);
        WebView page = Host.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        // The page opens in a dialog, and that dialog's WebView must load the landing URL carrying
        // clickFlag=zplay.
        assertEquals(server.baseUrl() + "landing/page?clickFlag=zplay", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void browserAdOpensTheBrowserWithTheTappedUrl() throws Exception {
        Host.tap(show("banner-browser", "wifi"));
        // The browser intent is read right after the tap, with no pumping; the click report is
        // awaited only afterwards.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.baseUrl() + "landing/browser", intent.getDataString());
        Host.await(() -> clickReports() == 1);
    }

    @Test
    public void urlWithoutClickFlagIsBlockedWhenTheServerSupportsClicks() throws Exception {
        WebView view = show("banner-page", "wifi");
        // A URL without clickFlag is still consumed (true), yet it must bring no click callback,
        // no click report and no dialog.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.baseUrl() + "elsewhere"));
        Host.settle(300);
        assertEquals(0, HostAppExample.callbacks.stream().filter(c -> c.equals("onBannerClick")).count());
        assertEquals(0, clickReports());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noNetworkGivesAToastAndNoAction() throws Exception {
        Host.tap(show("banner-download", "none"));
        Host.settle(300);
        // With no active network, this toast text is the only visible result.
        assertEquals("当前网络异常", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads());
    }

    @Test
    public void mobileDataAsksFirstAndDecliningOpensThePage() throws Exception {
        Host.tap(show("banner-download", "mobile"));
        // On mobile data, the tap first shows a confirmation dialog and enqueues nothing.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, downloads());
        // Declining skips the download and instead shows the ad page in a dialog that is not an
        // AlertDialog.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(300);
        assertEquals(0, downloads());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
