/*
 * Stand-in for the ad server, used by the example and the tests only: the real ad service is not
 * part of this project. It runs in-process on a free localhost port (JDK's com.sun.net.httpserver),
 * reads an inventory file (registered appKeys, bInterval, ads by adType) and does the server's
 * work: init, adRequest, report, the tracker URLs and the download files, keeping a log of all it
 * received.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StubAdServer {
    private final HttpServer server;
    private final JSONObject inventory;
    private final File filesDir;
    private final String baseUrl;
    private final Map<String, String> appKeyByUuid = new HashMap<>();
    private final Map<Integer, Integer> nextByAdType = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private int serial;

    public StubAdServer(File inventoryFile, File filesDir) throws IOException, JSONException {
        this.inventory = new JSONObject(new String(Files.readAllBytes(inventoryFile.toPath()), StandardCharsets.UTF_8));
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
    }

    /** Ends with a slash, as Endpoints.Urls wants. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** The report bodies received, in order. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] out;
        int code = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/init")) {
                out = init(new JSONObject(body));
            } else if (path.equals("/adRequest")) {
                out = adRequest(new JSONObject(body));
            } else if (path.equals("/report")) {
                out = report(new JSONObject(body));
            } else if (path.startsWith("/track/")) {
                log.add("tracker " + path.substring(7) + " " + params(exchange.getRequestURI().getRawQuery()));
                out = "ok".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/files/") && new File(filesDir, path.substring(7)).isFile()) {
                out = Files.readAllBytes(new File(filesDir, path.substring(7)).toPath());
                log.add("download " + path.substring(7) + " (" + out.length + " bytes)");
            } else {
                log.add("not found " + path);
                code = 404;
                out = new byte[0];
            }
        } catch (JSONException e) {
            log.add("bad request to " + path + ": " + e.getMessage());
            code = 400;
            out = new byte[0];
        }
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] data(Object data) throws JSONException {
        return new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] init(JSONObject request) throws JSONException {
        String appKey = request.optString("appKey");
        JSONArray appKeys = inventory.getJSONArray("appKeys");
        for (int i = 0; i < appKeys.length(); i++) {
            if (appKeys.getString(i).equals(appKey)) {
                String uuid = "uuid-" + (++serial);
                appKeyByUuid.put(uuid, appKey);
                log.add("init appKey=" + appKey + " -> uuid=" + uuid);
                return data(new JSONObject().put("uuid", uuid).put("initBackData", "init-" + serial));
            }
        }
        log.add("init appKey=" + appKey + " refused: not registered");
        return data(JSONObject.NULL);
    }

    private byte[] adRequest(JSONObject request) throws JSONException {
        int adType = request.optInt("adType");
        if (!appKeyByUuid.containsKey(request.optString("uuid"))) {
            log.add("adRequest adType=" + adType + " refused: unknown uuid");
            return data(JSONObject.NULL);
        }
        List<JSONObject> ads = new ArrayList<>();
        JSONArray all = inventory.getJSONArray("ads");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("adType") == adType) {
                ads.add(all.getJSONObject(i));
            }
        }
        if (ads.isEmpty()) {
            log.add("adRequest adType=" + adType + " -> no ad");
            return data(JSONObject.NULL);
        }
        int turn = nextByAdType.getOrDefault(adType, 0);
        nextByAdType.put(adType, turn + 1);
        JSONObject ad = new JSONObject(ads.get(turn % ads.size()).toString());
        for (Iterator<String> keys = ad.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (ad.get(key) instanceof String) {
                ad.put(key, ad.getString(key).replace("{base}", baseUrl));
            }
        }
        ad.put("requestId", "req-" + (++serial));
        ad.put("requestBackData", "back-" + serial);
        ad.put("config", new JSONObject().put("bInterval", inventory.getInt("bInterval")));
        log.add("adRequest adType=" + adType + " " + request.optInt("adWidth") + "x" + request.optInt("adHeight")
                + " -> adId=" + ad.getString("adId") + " requestId=" + ad.getString("requestId"));
        return data(ad);
    }

    private byte[] report(JSONObject request) throws JSONException {
        reports.add(request);
        log.add("report type=" + request.optInt("type") + " adId=" + request.optString("adId")
                + " requestId=" + request.optString("requestId"));
        return data(new JSONObject().put("received", reports.size()));
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new TreeMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
