package com.talrinex.zplayad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.StubAdServer;

import com.talrinex.zplayad.api.Endpoints;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part under Robolectric, shared by the example and the tests: the stand-in ad server,
 * the device's state, the WebView engine, the services the SDK starts, DownloadManager finishing a
 * download and the system installing a package.
 */
public final class Host {
    public static final String DEFAULT_INVENTORY = "stubs/server/inventory.json";
    /** Called on every pump, so the example can print what happened. */
    public static Runnable observer;
    /**
     * Service.startCommand gets a fresh id on every start, across all services.
     */
    private static int startId;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server, points the SDK at it and sets the device: wifi, mobile or none. */
    public static StubAdServer start(String inventory, String network) throws Exception {
        // The observer is reset so that one run's printer does not carry into the next test.
        observer = null;
        StubAdServer server = new StubAdServer(new File(inventory), new File("target"));
        // Ad requests and reports both go to the local server, so its log and reports see
        // everything.
        Endpoints.Urls.serviceUrl = server.baseUrl();
        Endpoints.Urls.trackerUrl = server.baseUrl();
        setNetwork(network);
        // Downloads need mounted external storage. Wifi scans are given an empty list of results.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        return server;
    }

    /** The default inventory with only the given ads, as a temporary file. */
    public static String inventory(String... adIds) throws Exception {
        // Only "ads" is replaced and the other keys are kept. No ids gives an empty array, so the
        // server has no ad to serve.
        JSONObject inventory = new JSONObject(new String(Files.readAllBytes(new File(DEFAULT_INVENTORY).toPath()), StandardCharsets.UTF_8));
        JSONArray all = inventory.getJSONArray("ads");
        JSONArray ads = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (Arrays.asList(adIds).contains(all.getJSONObject(i).getString("adId"))) {
                ads.put(all.getJSONObject(i));
            }
        }
        File file = File.createTempFile("inventory", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), inventory.put("ads", ads).toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    public static void setNetwork(String network) {
        // "none" sets no active network at all. "mobile" and "wifi" set a connected network of
        // that type.
        NetworkInfo info = "none".equals(network) ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                "mobile".equals(network) ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Runs the main looper and the started services until done holds (10 s of real time at most). */
    public static void await(BooleanSupplier done) throws Exception {
        // The timeout counts wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!pump(done)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the SDK");
            }
            // Sleeping between pumps lets work on other threads progress.
            Thread.sleep(10);
        }
    }

    /** Pumps for the given real time, for what must not happen. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // done is never true here, so this always runs for the full time.
            pump(() -> false);
            Thread.sleep(10);
        }
    }

    private static boolean pump(BooleanSupplier done) throws Exception {
        // The looper is idled first, then the services it started are run. The loop drains until
        // none remain, so services started by services run in the same pass.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric only records startService calls, so each service is built and started
            // here.
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
        }
        if (observer != null) {
            observer.run();
        }
        return done.getAsBoolean();
    }

    /** Advances the clock, a frame at a time so that animations run. */
    public static void advance(long millis) {
        // Steps are 16 ms frames, and a remainder rounds up: 10000 ms is 625 steps, while 1000 ms
        // is 63 steps, or 1008 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }

    /** The views of the given type under root, in drawing order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // Depth-first, with a parent listed before its children.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** A tap on the page's first link, as the engine hands it to the client. */
    public static boolean tap(WebView view) {
        Engine engine = Shadow.extract(view);
        // Only the first href in the last loaded data is tapped. A page with none returns false
        // without calling the client.
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(engine.getLastLoadDataWithBaseURL().data);
        return link.find() && engine.getWebViewClient().shouldOverrideUrlLoading(view, link.group(1));
    }

    /** DownloadManager's part: fetches the download, marks it successful and broadcasts the completion. */
    public static File finishDownload(long id) throws Exception {
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(id));
        // The file goes where the request's destination points and replaces an earlier copy.
        File file = new File(request.getDestination().getPath());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set before the broadcast, so the receiver sees a successful download.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return file;
    }

    /** The system installer's part: installs the apk with a launcher activity and broadcasts PACKAGE_ADDED. */
    public static String install(File apk) {
        PackageInfo info = app().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        // The launcher activity is named after the package, so a launch intent for the package
        // resolves.
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        packageAdded(info.packageName);
        return info.packageName;
    }

    /** Robolectric registers manifest receivers by action only, so it would not match the package data. */
    public static void packageAdded(String pkg) {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        // Each receiver is called directly and in turn on the calling thread.
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED))) {
            receiver.onReceive(app(), added);
        }
    }

    /** The WebView engine: a loaded page finishes with progress 100. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        private boolean loaded;

        @Implementation
        protected int getProgress() {
            // Progress reads 100 once any data has been loaded, and 0 before that.
            return loaded ? 100 : 0;
        }

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The flag is set before the client callbacks, so getProgress already reads 100 inside
            // them.
            loaded = true;
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }
}
