/*
 * Robolectric tests for the banner, driven through the example host activity and a StubAdServer.
 * Each test clears the recorded host callbacks, starts the server with an inventory and builds
 * ExampleActivity. It then pumps the looper through Host.await until the expected callbacks or
 * server records appear. The tests cover the show report, the size-fitting arithmetic, a request
 * made without location permission, the no-ad retry, a rejected app key and the rotation hold
 * while paused. Callbacks and log lines are counted by string prefix, so their exact text matters.
 */
package com.talrinex.zplayad.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adserver.StubAdServer;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.talrinex.zplayad.entity.ADSize;
import com.talrinex.zplayad.example.Host;
import com.talrinex.zplayad.example.HostAppExample;
import com.talrinex.zplayad.example.HostAppExample.ExampleActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Init and banner display through the example host app and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Engine.class)
public class BannerADTest {
    StubAdServer server;

    /**
     * The callback list is static and outlives each test, so it is cleared first; the server is
     * kept in a field so stop() can shut it down.
     */
    ExampleActivity start(String inventory) throws Exception {
        HostAppExample.callbacks.clear();
        server = Host.start(inventory, "wifi");
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    /**
     * Matches by prefix, so a key like "onBannerRequest " with a trailing space excludes
     * onBannerRequestFailed.
     */
    static int count(String callback) {
        return (int) HostAppExample.callbacks.stream().filter(c -> c.startsWith(callback)).count();
    }

    int adRequests() {
        return (int) server.log().stream().filter(l -> l.startsWith("adRequest")).count();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void bannerIsShownAndItsShowEventReachesTheServer() throws Exception {
        start(Host.DEFAULT_INVENTORY);
        // Waits for exactly one report, a type 0 show event. Its requestId must match the one the
        // server logged for the adType=2 640x100 request.
        Host.await(() -> server.reports().size() == 1);
        JSONObject show = server.reports().get(0);
        assertEquals(0, show.getInt("type"));
        assertEquals("banner-page", show.getString("adId"));
        assertTrue(server.log().contains("adRequest adType=2 640x100 -> adId=banner-page requestId=" + show.getString("requestId")));
        assertEquals(1, count("onBannerShow"));
    }

    @Test
    public void computeFitSizeKeepsTheRatioWithinTheArea() throws Exception {
        ExampleActivity activity = start(Host.inventory());
        BannerAD banner = new BannerAD(activity, activity.container, new ADSize(600, 100), activity);
        // Each expected size is the given width and height scaled by the smaller of 600/width and
        // 100/height, to fit the 600x100 area. For example, 1200x100 scales by 0.5 to 600x50,
        // 300x200 scales by 0.5 to 150x100, and 100x50 scales up by 2 to 200x100.
        assertSize(600, 50, banner.computeFitSize(1200, 100));
        assertSize(150, 100, banner.computeFitSize(300, 200));
        assertSize(300, 100, banner.computeFitSize(1200, 400));
        assertSize(600, 50, banner.computeFitSize(1800, 150));
        assertSize(200, 100, banner.computeFitSize(100, 50));
        assertSize(600, 60, banner.computeFitSize(300, 30));
        // The inventory has no ads, so the activity's own banner and the one built here both fail
        // before the test ends.
        Host.await(() -> count("onBannerRequestFailed") == 2);
    }

    /**
     * The shadow below makes getCellLocation throw SecurityException; the banner must still be
     * requested and shown, with no failure callback.
     */
    @Test
    @Config(shadows = NoLocationPermission.class)
    public void bannerIsRequestedWhenTheHostHoldsNoLocationPermission() throws Exception {
        start(Host.DEFAULT_INVENTORY);
        Host.await(() -> count("onBannerShow") == 1);
        assertEquals(0, count("onBannerRequestFailed"));
    }

    /** The device's TelephonyManager when the host app has not been granted location. */
    @Implements(TelephonyManager.class)
    public static class NoLocationPermission extends ShadowTelephonyManager {
        @Implementation
        protected CellLocation getCellLocation() {
            throw new SecurityException("no location permission");
        }
    }

    /**
     * Compares a single "WxH" string, so a failure message shows both dimensions at once.
     */
    static void assertSize(int width, int height, ADSize size) {
        assertEquals(width + "x" + height, size.getWidth() + "x" + size.getHeight());
    }

    @Test
    public void noAdFailsTheRequestAndAsksAgainAfterTheInterval() throws Exception {
        start(Host.inventory());
        // With an empty inventory, the failure carries the text 无广告. Advancing the clock 10 s, one
        // 16 ms frame at a time, brings a second failed request, which makes two adRequest lines
        // in the server log.
        Host.await(() -> count("onBannerRequestFailed 无广告") == 1);
        Host.advance(10000);
        Host.await(() -> count("onBannerRequestFailed 无广告") == 2);
        assertEquals(2, adRequests());
    }

    @Test
    public void unknownAppKeyFailsInitAndRequestsNoAd() throws Exception {
        // Set before start and cleared in finally, because system properties persist across tests
        // in the same JVM.
        System.setProperty("appKey", "unknown-key");
        try {
            start(Host.DEFAULT_INVENTORY);
            Host.await(() -> count("init failure") == 1);
            // Pumps 300 ms of real time so that any stray ad request could appear; the init
            // failure must stay the only callback.
            Host.settle(300);
            assertEquals(0, adRequests());
            assertEquals(1, HostAppExample.callbacks.size());
        } finally {
            System.clearProperty("appKey");
        }
    }

    @Test
    public void rotationHoldsWhilePaused() throws Exception {
        ExampleActivity activity = start(Host.DEFAULT_INVENTORY);
        Host.await(() -> count("onBannerShow") == 1);
        // While the banner is paused, advancing the clock 30 s must bring no new ad request.
        activity.banner.pause();
        Host.advance(30000);
        Host.settle(300);
        assertEquals(1, adRequests());
        activity.banner.resume();
        Host.advance(10000);
        // After resume, a second onBannerRequest is counted; the trailing space keeps
        // onBannerRequestFailed out of the count.
        Host.await(() -> count("onBannerRequest ") == 2);
        Host.advance(1000);
        Host.await(() -> count("onBannerShow") == 2);
        // Once the second banner shows, the WebView it replaced must no longer be visible.
        assertFalse(activity.banner.previousWebView.getVisibility() == android.view.View.VISIBLE);
        assertEquals(2, adRequests());
    }
}
