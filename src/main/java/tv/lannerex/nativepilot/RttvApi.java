/*
 * Sends this class's backend HTTP calls through one method, request, which reads and writes the
 * WebView cookie store so cookies are shared with web content under the app path. The get,
 * postForm and postJson helpers only fix the method, body and content type, and the endpoint
 * methods below build the query or JSON body and call them. Each call blocks on network I/O, so it
 * must run off the Android main thread, for example on the WORK pool. Results come back as a
 * Response holding status, Location header, body text and the server Date.
 */
package tv.lannerex.nativepilot;

import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RttvApi {
    /**
     * Cap of 5 MiB on a response body; reading throws an IOException as soon as the next chunk
     * would push the buffer past it.
     */
    private static final int MAX_BODY = 5 * 1024 * 1024;
    /**
     * At most three tasks submitted here run at once and extra ones queue; nothing in this class
     * shuts the pool down.
     */
    public static final ExecutorService WORK = Executors.newFixedThreadPool(3);

    private RttvApi() {}

    public static Response get(String url) throws Exception { return request("GET", url, null, "application/json"); }
    public static Response postForm(String url, String body) throws Exception { return request("POST", url, body, "application/x-www-form-urlencoded; charset=UTF-8"); }
    public static Response postJson(String url, JSONObject body) throws Exception { return request("POST", url, body.toString(), "application/json; charset=UTF-8"); }

    /**
     * Precondition: url must pass AppConfig's endpoint check, or a SecurityException is thrown
     * before any connection opens. A null body sends no payload and no Content-Type. Any HTTP
     * status, including 3xx, 4xx and 5xx, is returned as a Response; only I/O errors, size limits
     * or the endpoint check throw.
     */
    public static Response request(String method, String url, String body, String contentType) throws Exception {
        if (!AppConfig.trustedEndpoint(url)) throw new SecurityException("Unexpected RTTV endpoint");
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx comes back as its own Response with the target in
        // location for the caller to inspect.
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        con.setRequestMethod(method);
        con.setRequestProperty("User-Agent", "RTTVNativePilot/0.16 Android");
        con.setRequestProperty("Accept", "application/json, text/html;q=0.9");
        con.setRequestProperty("Cache-Control", "no-store");
        // Requests an unencoded body, so the bytes counted against MAX_BODY are the raw body text.
        con.setRequestProperty("Accept-Encoding", "identity");
        String cookies = CookieManager.getInstance().getCookie("https://streamhub.example/apps/tv/");
        // Cookies stored by earlier responses or web pages under the app path are attached here.
        if (cookies != null && !cookies.isEmpty()) con.setRequestProperty("Cookie", cookies);
        try {
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", contentType);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The limit counts UTF-8 bytes: 30000 two-byte characters (60000 bytes) pass, but
                // 40000 of them (80000 bytes) throw before anything is written.
                if (bytes.length > 65536) throw new IOException("request too large");
                // Fixed-length mode sends the exact byte count as Content-Length instead of
                // buffering or chunking the body.
                con.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = con.getOutputStream()) { out.write(bytes); }
            }
            // getResponseCode sends the request and waits for the status line; headers and body
            // can only be read after it.
            int status = con.getResponseCode();
            // Every Set-Cookie header, including those on redirect and error replies, is copied
            // into the WebView store under the app path, then flushed so it persists.
            for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
                if (h.getKey() != null && "Set-Cookie".equalsIgnoreCase(h.getKey()) && h.getValue() != null) {
                    for (String c : h.getValue()) if (c != null) CookieManager.getInstance().setCookie("https://streamhub.example/apps/tv/", c);
                }
            }
            CookieManager.getInstance().flush();
            String loc = con.getHeaderField("Location");
            // For status 400 and above the body comes from the error stream, which can be null
            // when there is no error body; that case yields a Response with empty text.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null) return new Response(status, loc, "", con.getDate());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The check runs before each write: with 5 MiB already buffered, one more
                    // 8192-byte chunk throws and the partial data is dropped.
                    if (data.size() + read > MAX_BODY) throw new IOException("response exceeds limit");
                    data.write(buffer, 0, read);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares; getDate is the
            // Date header in epoch millis, or 0 when absent.
            return new Response(status, loc, data.toString("UTF-8"), con.getDate());
        } finally { con.disconnect(); }
    }

    public static Response account() throws Exception { return get("https://streamhub.example/apps/tv/api.php?action=account"); }
    public static Response categories(String mode) throws Exception { return get("https://streamhub.example/apps/tv/api.php?action=" + AppConfig.categoriesAction(mode)); }
    public static Response items(String mode) throws Exception { return get("https://streamhub.example/apps/tv/api.php?action=" + AppConfig.catalogAction(mode)); }
    public static Response detail(String mode, String id) throws Exception {
        // The id must be 1 to 15 ASCII digits, for example 123; anything else throws before a
        // request is made.
        if (!id.matches("[0-9]{1,15}")) throw new IllegalArgumentException("invalid id");
        // Any mode other than "series" is treated as a movie: "series" with id 123 gives
        // action=series_info&series_id=123, any other mode gives action=vod_info&vod_id=123.
        String action = "series".equals(mode) ? "series_info" : "vod_info";
        String param = "series".equals(mode) ? "series_id" : "vod_id";
        return get("https://streamhub.example/apps/tv/api.php?action=" + action + "&" + param + "=" + Uri.encode(id));
    }
    public static Response shortEpg(String id) throws Exception {
        if (id == null || !id.matches("[0-9]{1,15}")) throw new IllegalArgumentException("invalid stream id");
        return get("https://streamhub.example/apps/tv/api.php?action=short_epg&stream_id=" + Uri.encode(id));
    }
    public static Response library() throws Exception { return get("https://streamhub.example/apps/tv/library-api.php"); }
    /**
     * Wraps the item in a body whose action field is toggle_favorite; progress posts to the same
     * library endpoint and differs only by action and key.
     */
    public static Response favorite(String section, JSONObject item) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", "toggle_favorite");
        body.put("type", section);
        body.put("item", item);
        return postJson("https://streamhub.example/apps/tv/library-api.php", body);
    }
    public static Response progress(JSONObject item) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", "save_progress");
        body.put("progress", item);
        return postJson("https://streamhub.example/apps/tv/library-api.php", body);
    }
    /**
     * Sends the caller's object as the whole body, without the action wrapper used by favorite and
     * progress.
     */
    public static Response telemetry(JSONObject item) throws Exception { return postJson("https://streamhub.example/apps/tv/telemetry.php", item); }

    /**
     * ok() is true only for 2xx, so a 3xx returned without an exception is still not ok. object()
     * and array() parse text again on each call and throw when it is not JSON of that shape,
     * including the empty text of a reply with no body.
     */
    public static class Response {
        public final int status; public final String location; public final String text; public final long serverTimeMillis;
        Response(int status, String location, String text, long serverTimeMillis) { this.status = status; this.location = location; this.text = text; this.serverTimeMillis = serverTimeMillis; }
        public boolean ok() { return status >= 200 && status < 300; }
        public JSONObject object() throws Exception { return new JSONObject(text); }
        public JSONArray array() throws Exception { return new JSONArray(text); }
    }
}
