/*
 * Stand-in for the IPTV service's web panel (https://streamhub.example/apps/tv/) and for the
 * app's update folder (https://updates.example/apps/updates/android/native-pilot/), neither of
 * which can be had here. It serves both on 127.0.0.1:443 with the certificate that the build makes;
 * the JVM that runs the app maps those host names to this machine (stubs/hosts) and trusts that
 * certificate. It works on its own data in stubs/data/panel.json and keeps sessions, favourites,
 * history and telemetry in memory. The subscription it reports is always expired.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelServer {
    private static final String PANEL = "/apps/tv/";
    private static final String UPDATES = "/apps/updates/android/native-pilot/";
    private static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));
    private static HttpsServer server;
    private static JSONObject data;
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> libraries = new ConcurrentHashMap<>();
    /** Every telemetry event received, and every panel request as "METHOD path user" (user "-" without a session). */
    public static final List<JSONObject> telemetry = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The folder served as the update folder; the build fills target/stub-update. */
    public static volatile File updateDir = new File(STUBS, "../target/stub-update");
    /** While set, every connection is dropped unanswered, as when the network is down. */
    public static volatile boolean offline;

    private PanelServer() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        data = new JSONObject(new String(Files.readAllBytes(new File(STUBS, "data/panel.json").toPath()), StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stub-server.p12"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "panel"); t.setDaemon(true); return t; }));
        server.createContext("/", PanelServer::handle);
        server.start();
    }

    /** Forgets sessions, libraries and the logs, as a fresh panel would have them. */
    public static void reset() {
        sessions.clear(); libraries.clear(); telemetry.clear(); requests.clear(); offline = false;
        updateDir = new File(STUBS, "../target/stub-update");
    }

    private static void handle(HttpExchange x) throws IOException {
        if (offline) { x.close(); return; }
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith(UPDATES)) { file(x, new File(updateDir, path.substring(UPDATES.length()))); return; }
            if (path.startsWith(PANEL + "posters/")) { file(x, new File(STUBS, "media/" + new File(path).getName())); return; }
            String user = sessions.get(cookie(x));
            requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + (user == null ? "-" : user));
            if (path.equals(PANEL + "login.php")) { login(x); return; }
            if (user == null) { send(x, 401, "{\"error\":\"unauthorized\"}"); return; }
            switch (path.substring(Math.min(path.length(), PANEL.length()))) {
                case "logout.php": sessions.remove(cookie(x)); send(x, 200, "{\"ok\":true}"); return;
                case "api.php": api(x, user, query(x.getRequestURI().getRawQuery())); return;
                case "library-api.php": library(x, user); return;
                case "telemetry.php": telemetry.add(new JSONObject(body(x))); send(x, 200, "{\"ok\":true}"); return;
                default: stream(x, path);
            }
        } catch (Exception error) {
            send(x, 500, "{\"error\":\"" + error.getClass().getSimpleName() + "\"}");
        }
    }

    private static void login(HttpExchange x) throws Exception {
        Map<String, String> form = query(body(x));
        String user = form.getOrDefault("username", "");
        String expected = data.getJSONObject("users").optString(user, null);
        if (!"POST".equals(x.getRequestMethod()) || expected == null || !expected.equals(form.get("password"))) { send(x, 401, "{\"error\":\"login\"}"); return; }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        sessions.put(token, user);
        x.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + token + "; Path=/apps/tv/; Secure; HttpOnly");
        send(x, 200, "{\"ok\":true}");
    }

    private static void api(HttpExchange x, String user, Map<String, String> q) throws Exception {
        String action = q.getOrDefault("action", "");
        switch (action) {
            case "account": {
                // Never active: the exp_date lies on the day before the request, and the status says so.
                long startOfDay = System.currentTimeMillis() / 86_400_000L * 86_400L;
                send(x, 200, new JSONObject().put("user_info", new JSONObject().put("username", user).put("auth", 1)
                        .put("status", "Expired").put("exp_date", String.valueOf(startOfDay - 86_400L))).toString());
                return;
            }
            case "live_categories": case "vod_categories": case "series_categories": case "live_streams": case "series":
                send(x, 200, data.getJSONArray(action).toString()); return;
            case "vod_streams": {
                String category = q.get("category_id");
                JSONArray all = data.getJSONArray("vod_streams"), out = new JSONArray();
                for (int i = 0; i < all.length(); i++) if (category == null || category.equals(all.getJSONObject(i).getString("category_id"))) out.put(all.get(i));
                send(x, 200, out.toString()); return;
            }
            case "vod_info": {
                JSONObject movie = find("vod_streams", "stream_id", q.get("vod_id"));
                if (movie == null) { send(x, 404, "{\"error\":\"not found\"}"); return; }
                JSONObject category = find("vod_categories", "category_id", movie.getString("category_id"));
                JSONObject info = new JSONObject().put("name", movie.getString("name")).put("releaseDate", movie.optString("year"))
                        .put("rating", movie.optString("rating")).put("genre", category.getString("category_name"));
                if (movie.has("plot")) info.put("plot", movie.getString("plot"));
                send(x, 200, new JSONObject().put("info", info).put("movie_data", movie).toString()); return;
            }
            case "series_info": {
                JSONObject series = find("series", "series_id", q.get("series_id"));
                if (series == null) { send(x, 404, "{\"error\":\"not found\"}"); return; }
                JSONObject info = new JSONObject(series.toString());
                info.remove("episodes");
                send(x, 200, new JSONObject().put("info", info).put("episodes", series.getJSONObject("episodes")).toString()); return;
            }
            case "short_epg": {
                JSONObject channel = find("live_streams", "stream_id", q.get("stream_id"));
                if (channel == null) { send(x, 404, "{\"error\":\"not found\"}"); return; }
                // Two-hour slots from the hour before now, 30 hours long, cycling the channel's titles.
                JSONArray titles = channel.getJSONArray("epg"), listings = new JSONArray();
                long start = System.currentTimeMillis() / 3_600_000L * 3600L - 3600L;
                for (int i = 0; i < 15; i++) {
                    String title = Base64.getEncoder().encodeToString(titles.getString(i % titles.length()).getBytes(StandardCharsets.UTF_8));
                    listings.put(new JSONObject().put("title", title).put("start_timestamp", start + i * 7200L).put("stop_timestamp", start + (i + 1) * 7200L));
                }
                send(x, 200, new JSONObject().put("epg_listings", listings).toString()); return;
            }
            default: send(x, 400, "{\"error\":\"unknown action\"}");
        }
    }

    private static JSONObject find(String list, String key, String value) {
        JSONArray rows = data.optJSONArray(list);
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString(key).equals(value)) return rows.optJSONObject(i);
        return null;
    }

    private static boolean episode(String id) {
        JSONArray series = data.optJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject seasons = series.optJSONObject(i).optJSONObject("episodes");
            for (java.util.Iterator<String> season = seasons.keys(); season.hasNext(); ) {
                JSONArray episodes = seasons.optJSONArray(season.next());
                for (int e = 0; e < episodes.length(); e++) if (episodes.optJSONObject(e).optString("id").equals(id)) return true;
            }
        }
        return false;
    }

    private static synchronized void library(HttpExchange x, String user) throws Exception {
        JSONObject library = libraries.get(user);
        if (library == null) {
            library = new JSONObject("{\"favorites\":{\"movies\":[],\"live\":[],\"series\":[]},\"history\":{}}");
            libraries.put(user, library);
        }
        if ("POST".equals(x.getRequestMethod())) {
            JSONObject request = new JSONObject(body(x));
            if ("toggle_favorite".equals(request.optString("action"))) {
                JSONArray list = library.getJSONObject("favorites").optJSONArray(request.optString("type"));
                JSONObject item = request.getJSONObject("item");
                if (list == null) { send(x, 400, "{\"error\":\"type\"}"); return; }
                int found = -1;
                for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString("id").equals(item.optString("id"))) found = i;
                if (found >= 0) list.remove(found); else list.put(item);
            } else if ("save_progress".equals(request.optString("action"))) {
                JSONObject progress = request.getJSONObject("progress");
                library.getJSONObject("history").put(progress.getString("key"), progress.put("updated_at", System.currentTimeMillis()));
            } else { send(x, 400, "{\"error\":\"action\"}"); return; }
            send(x, 200, "{\"ok\":true}");
            return;
        }
        send(x, 200, library.toString());
    }

    /** stream/<kind>/<id>.<ext>: movies and episodes play the sample mp4, live channels an HLS playlist of one segment. */
    private static void stream(HttpExchange x, String path) throws Exception {
        String[] parts = path.substring(PANEL.length()).split("/");
        if (parts.length != 3 || !parts[0].equals("stream") || !parts[2].matches("[0-9]+\\.[a-z0-9]+")) { send(x, 404, "{\"error\":\"not found\"}"); return; }
        String id = parts[2].substring(0, parts[2].indexOf('.')), ext = parts[2].substring(parts[2].indexOf('.') + 1);
        boolean known = parts[1].equals("movie") ? find("vod_streams", "stream_id", id) != null
                : parts[1].equals("live") ? find("live_streams", "stream_id", id) != null
                : parts[1].equals("series") && episode(id);
        if (!known) send(x, 404, "{\"error\":\"not found\"}");
        else if (ext.equals("m3u8")) {
            x.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            send(x, 200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n");
        } else file(x, new File(STUBS, ext.equals("ts") ? "media/live.ts" : "media/sample.mp4"));
    }

    /** Serves a file whole or, for "Range: bytes=a-b", the part asked for. */
    private static void file(HttpExchange x, File file) throws IOException {
        if (!file.isFile()) { send(x, 404, "{\"error\":\"not found\"}"); return; }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = x.getRequestHeaders().getFirst("Range");
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=[0-9]+-[0-9]*")) {
            String[] ends = range.substring(6).split("-", -1);
            int from = Integer.parseInt(ends[0]), to = ends[1].isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(ends[1]));
            if (from >= bytes.length) { x.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length); send(x, 416, new byte[0]); return; }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(bytes, from, part, 0, part.length);
            send(x, 206, part);
            return;
        }
        send(x, 200, bytes);
    }

    private static String cookie(HttpExchange x) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) if (part.trim().startsWith("PHPSESSID=")) return part.trim().substring(10);
        return "";
    }

    private static String body(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) out.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange x, int status, String text) throws IOException {
        if (!x.getResponseHeaders().containsKey("Content-Type")) x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(x, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, byte[] bytes) throws IOException {
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
