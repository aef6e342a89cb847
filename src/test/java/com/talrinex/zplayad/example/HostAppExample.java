/*
 * Drives a host activity through the SDK under Robolectric and prints what happens along the way.
 * ExampleActivity initialises the SDK and, only on success, creates a banner whose listener
 * methods go through say into the shared callbacks list, which run polls with count. run starts
 * the stub server and hands observe to Host, so toasts, dialogs, started activities and new server
 * log lines get printed. It then taps up to three banner shows in turn and follows any download
 * each tap starts, and finally prepares, shows, taps and closes an interstitial. lastDialog is
 * written only by observe and is how followDownload and interstitial reach the dialog the SDK
 * opened.
 */
package com.talrinex.zplayad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import adserver.StubAdServer;

import com.talrinex.zplayad.ZplayAD;
import com.talrinex.zplayad.ads.banner.BannerAD;
import com.talrinex.zplayad.ads.banner.BannerADListener;
import com.talrinex.zplayad.ads.intersititial.IntersititialAD;
import com.talrinex.zplayad.ads.intersititial.IntersititialADListener;
import com.talrinex.zplayad.core.db.DownloadDao;
import com.talrinex.zplayad.entity.ADSize;
import com.talrinex.zplayad.entity.DownloadRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The example: a host app that starts the SDK, shows banners, taps them and follows what each tap
 * does, then prepares, shows, taps and closes an interstitial. Robolectric does the device's part
 * (see Host). Run it with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Engine.class)
public class HostAppExample {
    /**
     * Static so that the activity's listener methods, which reach it through the static say, and
     * the test share one list. Nothing here clears it, so counts include every line added since
     * the class was loaded.
     */
    public static final List<String> callbacks = new ArrayList<>();
    private StubAdServer server;
    /**
     * Index of the first server log line that observe has not printed yet.
     */
    private int logShown;
    /**
     * Last toast seen by observe, compared by identity so that each toast is printed once.
     */
    private Toast lastToast;
    /**
     * Last dialog seen by observe; followDownload answers it and interstitial searches its window
     * for views.
     */
    private Dialog lastDialog;

    /** The host app: init, and on success a 640x100 banner in a 720 px wide container. */
    public static class ExampleActivity extends Activity implements BannerADListener {
        public FrameLayout container;
        public BannerAD banner;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            container = new FrameLayout(this);
            // The container is fixed at 720 px wide, wider than the 640 px banner size asked for
            // below.
            root.addView(container, new FrameLayout.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT));
            setContentView(root);
            // The app key comes from the appKey system property and falls back to demo-app-key.
            ZplayAD.init(this, System.getProperty("appKey", "demo-app-key"), isSuccess -> {
                say("init " + (isSuccess ? "success" : "failure"));
                if (isSuccess) {
                    // The banner is created only inside the success branch, so activity.banner
                    // stays null after a failed init, and run tests for exactly that.
                    banner = new BannerAD(this, container, new ADSize(640, 100), this);
                }
            });
        }

        public void onBannerRequestFailed(String msg) { say("onBannerRequestFailed " + msg); }
        public void onBannerClick() { say("onBannerClick"); }
        public void onBannerRequest(String msg) { say("onBannerRequest " + msg); }
        public void onBannerShow(String msg) { say("onBannerShow " + msg); }
        public void onBannerShowFailed(String msg) { say("onBannerShowFailed " + msg); }
    }

    /**
     * Every listener callback lands here; count later matches these lines by prefix.
     */
    static void say(String line) {
        callbacks.add(line);
        System.out.println("[host] " + line);
    }

    /**
     * Prefix match, so a name also counts lines of any longer callback name that starts with it.
     */
    private int count(String prefix) {
        return (int) callbacks.stream().filter(c -> c.startsWith(prefix)).count();
    }

    @Test
    public void run() throws Exception {
        // The inventory file and network type can be chosen with system properties; otherwise
        // Host's default inventory and wifi are used.
        server = Host.start(System.getProperty("inventory", Host.DEFAULT_INVENTORY),
                System.getProperty("network", "wifi"));
        Host.observer = this::observe;
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Host.await(() -> count("init") > 0);
        // await has seen an init line, so a null banner here means init reported failure; banners
        // and the interstitial are skipped.
        if (activity.banner == null) {
            Host.settle(500);
            finish();
            return;
        }
        for (int shown = 1; shown <= 3; shown++) {
            // Effectively final copy of the loop counter for the lambda, which needs the running
            // total of shows wanted so far (1, then 2, then 3).
            final int want = shown;
            Host.await(() -> count("onBannerShow") >= want || count("onBannerRequestFailed") >= want);
            // When fewer shows than wanted have arrived, a request failed or the wait ended, and
            // the loop stops early.
            if (count("onBannerShow") < want) {
                break;
            }
            List<WebView> views = Host.views(activity.container, WebView.class);
            // Taken from the end of the list Host.views returns, as the last added banner view.
            WebView current = views.get(views.size() - 1);
            // Relies on the SDK having set the WebView's tag to the ad's AdInfo.
            System.out.println("[host] tap " + ((com.talrinex.zplayad.entity.AdInfo) current.getTag()).getAdId());
            Host.tap(current);
            Host.settle(300);
            followDownload(activity);
            // The clock moves only between shows, not after the third one, so no further banner is
            // awaited.
            if (shown < 3) {
                System.out.println("[host] clock +10 s");
                Host.advance(10000);
                Host.settle(300);
                Host.advance(1000);
            }
        }
        Host.settle(300);
        interstitial(activity);
        finish();
    }

    private void followDownload(Activity activity) throws Exception {
        if (lastDialog instanceof AlertDialog && lastDialog.isShowing()) {
            System.out.println("[host] answer the dialog: download");
            ((AlertDialog) lastDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle(300);
        }
        // The record is looked up by the download URL served by the stub server; null means the
        // tap started no download of that file.
        DownloadRecord record = DownloadDao.getInstance(activity).queryBy("resurl", server.baseUrl() + "files/demo-app.apk");
        if (record == null) {
            return;
        }
        System.out.println("[host] download record id=" + record.getId() + " downloadId=" + record.getDownloadId() + " status=" + record.getStatus());
        // The record keeps the download id as a string, so it is parsed back to the long the
        // download completion needs.
        File apk = Host.finishDownload(Long.parseLong(record.getDownloadId()));
        Host.settle(300);
        // Read again by download id, because finishing the download changes the stored status and
        // package name.
        record = DownloadDao.getInstance(activity).queryBy("downloadid", record.getDownloadId());
        System.out.println("[host] after DOWNLOAD_COMPLETE: record status=" + record.getStatus() + " package=" + record.getPackageName());
        System.out.println("[host] install " + Host.install(apk));
        Host.settle(500);
        // A null result of the same query is printed as deleted.
        System.out.println("[host] after PACKAGE_ADDED: record " + (DownloadDao.getInstance(activity).queryBy("downloadid", record.getDownloadId()) == null
                ? "deleted" : "kept") + ", apk " + (apk.exists() ? "kept" : "deleted"));
    }

    /**
     * Prepares the interstitial and shows it even when preparing failed. Only after a show
     * callback does it tap the page and press the close button, then destroys the ad.
     */
    private void interstitial(Activity activity) throws Exception {
        IntersititialAD ad = new IntersititialAD(activity, new IntersititialADListener() {
            public void onIntersititialPrepared(String msg) { say("onIntersititialPrepared " + msg); }
            public void onIntersititialRequestFailed(String msg) { say("onIntersititialRequestFailed " + msg); }
            public void onIntersititialShow(String msg) { say("onIntersititialShow " + msg); }
            public void onIntersititialShowFailed(String msg) { say("onIntersititialShowFailed " + msg); }
            public void onIntersititialClick() { say("onIntersititialClick"); }
            public void onIntersititialClose() { say("onIntersititialClose"); }
        });
        ad.prepareIntersititial();
        Host.await(() -> count("onIntersititialPrepared") + count("onIntersititialRequestFailed") > 0);
        ad.showIntersititial();
        Host.settle(300);
        // The trailing space keeps onIntersititialShowFailed lines out of the count.
        if (count("onIntersititialShow ") == 0) {
            return;
        }
        // Relies on observe having stored the interstitial's full-screen dialog in lastDialog
        // during the settle above.
        View page = lastDialog.getWindow().getDecorView();
        System.out.println("[host] tap the interstitial");
        Host.tap(Host.views(page, WebView.class).get(0));
        Host.settle(300);
        System.out.println("[host] press the close button");
        // The first Button in the dialog's views is taken to be the close button.
        Host.views(page, Button.class).get(0).performClick();
        Host.settle(300);
        ad.destory();
    }

    /** Prints the toasts, dialogs, activities started and the server's log as they come. */
    private void observe() {
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowDialog.getLatestDialog() != lastDialog) {
            lastDialog = ShadowDialog.getLatestDialog();
            // An AlertDialog prints its message. Any other dialog is treated as full screen and
            // prints the URL last loaded into its first WebView.
            System.out.println("[dialog] " + (lastDialog instanceof AlertDialog ? "alert: " + shadowOf((AlertDialog) lastDialog).getMessage()
                    : "full screen, page " + shadowOf(Host.views(lastDialog.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl()));
        }
        Intent started;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // every start is printed once.
        while ((started = shadowOf(Host.app()).getNextStartedActivity()) != null) {
            // Prints the target package when it is set, otherwise the component's short name,
            // otherwise nothing.
            System.out.println("[activity] " + started.getAction() + " " + started.getData() + " " + (started.getPackage() != null ? started.getPackage() : started.getComponent() != null ? started.getComponent().flattenToShortString() : ""));
        }
        List<String> log = server.log();
        // log() returns a fresh copy each call, and logShown moves past the lines printed, so each
        // server line is printed once.
        for (; logShown < log.size(); logShown++) {
            System.out.println("[server] " + log.get(logShown));
        }
    }

    private void finish() {
        // One last observe before stopping, so output from the final settle is still printed.
        observe();
        server.stop();
    }
}
