/*
 * Robolectric tests for the interstitial on a plain Activity. start() stores the appKey in
 * ConfigStore, starts the server and builds the ad with a dynamic-proxy listener that records each
 * callback's method name in order. show() prepares the ad, waits for onIntersititialPrepared,
 * shows it and returns the latest dialog. The tests then check that dialog's visibility, tap its
 * WebView or click its close button. Callback order is compared as the list's string form, so any
 * added callback changes those expectations.
 */
package com.talrinex.zplayad.ads.intersititial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Button;

import adserver.StubAdServer;

import com.talrinex.zplayad.core.config.ConfigStore;
import com.talrinex.zplayad.example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The interstitial: prepare, show, click, close and destroy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Engine.class)
public class IntersititialADTest {
    /**
     * JUnit builds a new test instance for each method, so this list starts empty in every test.
     */
    final List<String> callbacks = new ArrayList<>();
    StubAdServer server;
    IntersititialAD ad;

    /** The host's handle on an interstitial; the SDK inits with the stored appKey first. */
    void start(String inventory) throws Exception {
        server = Host.start(inventory, "wifi");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigStore.putString(activity, "appKey", "demo-app-key");
        // Every listener method, whatever its name, only appends that name to callbacks.
        ad = new IntersititialAD(activity, (IntersititialADListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IntersititialADListener.class}, (proxy, method, args) -> callbacks.add(method.getName())));
    }

    Dialog show() throws Exception {
        start(Host.DEFAULT_INVENTORY);
        ad.prepareIntersititial();
        // Show is called only after the prepared callback, since a show before prepare fails.
        Host.await(() -> callbacks.contains("onIntersititialPrepared"));
        ad.showIntersititial();
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void preparedAdIsShownAndReported() throws Exception {
        assertTrue(show().isShowing());
        Host.await(() -> server.reports().size() == 1);
        assertEquals(0, server.reports().get(0).getInt("type"));
        assertEquals("interstitial-page", server.reports().get(0).getString("adId"));
        // Exactly two callbacks are expected, prepared then show, in that order.
        assertEquals("[onIntersititialPrepared, onIntersititialShow]", callbacks.toString());
    }

    @Test
    public void showBeforePrepareFailsAndNoAdFailsThePrepare() throws Exception {
        start(Host.inventory());
        // Called before any prepare, so no dialog appears and show-failed is recorded first; the
        // empty inventory then makes the prepare fail.
        ad.showIntersititial();
        assertNull(ShadowDialog.getLatestDialog());
        ad.prepareIntersititial();
        Host.await(() -> callbacks.size() == 2);
        assertEquals("[onIntersititialShowFailed, onIntersititialRequestFailed]", callbacks.toString());
    }

    @Test
    public void clickIsReportedAndOpensThePage() throws Exception {
        Dialog dialog = show();
        // Taps the first link in the dialog's WebView. The click must open a new dialog whose
        // WebView loads the landing URL with clickFlag=zplay.
        Host.tap(Host.views(dialog.getWindow().getDecorView(), WebView.class).get(0));
        Host.await(() -> server.reports().stream().anyMatch(r -> r.optInt("type") == 1));
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        WebView page = Host.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        assertEquals(server.baseUrl() + "landing/full?clickFlag=zplay", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void closeEndsTheShowAndALaterShowNeedsAPrepare() throws Exception {
        Dialog dialog = show();
        // The first Button in the dialog is taken as the close control.
        Host.views(dialog.getWindow().getDecorView(), Button.class).get(0).performClick();
        assertFalse(dialog.isShowing());
        // After the close, a show with no fresh prepare fails, so each show needs its own prepare.
        ad.showIntersititial();
        assertEquals("onIntersititialShowFailed", callbacks.get(callbacks.size() - 1));
        assertTrue(callbacks.contains("onIntersititialClose"));
    }

    @Test
    public void destroyDismissesTheDialog() throws Exception {
        Dialog dialog = show();
        // Destroying the ad while it is showing must dismiss the dialog.
        ad.destory();
        assertFalse(dialog.isShowing());
    }
}
