/*
 * Fetches a video catalog from a fixed HTTPS endpoint on a background thread and reports the
 * results to a Callback on the main thread. loadCategories and loadMovies each open a request
 * through connect and stream the JSON array with JsonReader. Each element is converted by
 * readValue, and every result is handed out through deliver. A shared epoch counter ties each
 * delivery to the request that started it. cancel bumps the counter and disconnects inFlight, so
 * stale work stops in the read loops and stale results are dropped when they are posted.
 * loadMovies cancels any earlier request itself; loadCategories does not.
 */
package tv.lannerex.nativepilot;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catalogo movies: categorie e film filtrati server-side.
 */
public final class MoviesCatalogLoader {
  /**
   * Methods run on the main thread, and only while the request's epoch is still current. onError
   * gets the scope "categories" or "movies", with status 0 when an exception ended the request.
   */
  public interface Callback {
    void onCategories(JSONArray categories);
    void onBatch(String categoryId, List<RttvItem> added, int totalLoaded);
    void onComplete(String categoryId, int total, boolean limited);
    void onError(String scope, int statusCode);
    void onUnauthorized();
  }

  /**
   * For example, 400 accepted movies arrive as batches of 180, 180 and 40, with running totals
   * 180, 360 and 400.
   */
  private static final int BATCH_SIZE = 180;
  private static final int MAX_MOVIES = 25_000;
  private static final int MAX_CATEGORIES = 500;
  /**
   * One static thread serves every loader instance, so all requests run one at a time in
   * submission order.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();

  private final Handler main = new Handler(Looper.getMainLooper());
  private final AtomicInteger epoch = new AtomicInteger();
  /**
   * Written on the IO thread and read by cancel on the caller's thread, hence volatile.
   */
  private volatile HttpURLConnection inFlight;

  public void cancel() {
    epoch.incrementAndGet();
    HttpURLConnection current = inFlight;
    inFlight = null;
    if (current != null) current.disconnect();
  }

  public void loadCategories(Callback callback) {
    // The epoch is captured on the caller's thread before queuing, so a cancel made while the task
    // waits still makes its deliveries stale.
    final int current = epoch.get();
    IO.execute(() -> {
      HttpURLConnection connection = null;
      try {
        connection = connect("vod_categories", null);
        // If cancel disconnects this connection, the resulting exception reaches the catch block,
        // but its onError is dropped because the epoch has moved on.
        inFlight = connection;
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
          deliver(current, callback::onUnauthorized);
          return;
        }
        if (code != HttpURLConnection.HTTP_OK) {
          deliver(current, () -> callback.onError("categories", code));
          return;
        }
        JSONArray values = new JSONArray();
        try (InputStream raw = new BufferedInputStream(connection.getInputStream());
             JsonReader reader = new JsonReader(new InputStreamReader(raw, StandardCharsets.UTF_8))) {
          reader.beginArray();
          int read = 0;
          while (reader.hasNext()) {
            if (epoch.get() != current) return;
            read++;
            // Categories beyond the cap are skipped without being materialized.
            if (read > MAX_CATEGORIES) {
              reader.skipValue();
              continue;
            }
            Object value = readValue(reader, 0);
            if (value instanceof JSONObject) values.put(value);
          }
          reader.endArray();
        }
        deliver(current, () -> callback.onCategories(values));
      } catch (Exception ignored) {
        deliver(current, () -> callback.onError("categories", 0));
      } finally {
        if (connection != null) {
          connection.disconnect();
          // inFlight is cleared only if it still refers to this connection, leaving it alone if
          // cancel already reset it.
          if (inFlight == connection) inFlight = null;
        }
      }
    });
  }

  public void loadMovies(String categoryId, Callback callback) {
    // This check runs on the caller's thread and throws before cancel, so an invalid id leaves the
    // current request running. "all" requests the whole catalog without a category_id.
    if (!"all".equals(categoryId) && !categoryId.matches("[0-9]{1,15}")) {
      throw new IllegalArgumentException("Invalid VOD category");
    }
    cancel();
    final int current = epoch.get();
    IO.execute(() -> {
      HttpURLConnection connection = null;
      try {
        connection = connect("vod_streams", categoryId);
        inFlight = connection;
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
          deliver(current, callback::onUnauthorized);
          return;
        }
        if (code != HttpURLConnection.HTTP_OK) {
          deliver(current, () -> callback.onError("movies", code));
          return;
        }

        int count = 0;
        boolean limited = false;
        ArrayList<RttvItem> batch = new ArrayList<>(BATCH_SIZE);
        try (InputStream raw = new BufferedInputStream(connection.getInputStream());
             JsonReader reader = new JsonReader(new InputStreamReader(raw, StandardCharsets.UTF_8))) {
          reader.beginArray();
          while (reader.hasNext()) {
            if (epoch.get() != current) return;
            // The check runs before the next element is read, so limited becomes true only when at
            // least one more element follows 25,000 accepted items.
            if (count >= MAX_MOVIES) {
              limited = true;
              break;
            }
            Object value = readValue(reader, 0);
            if (!(value instanceof JSONObject)) continue;
            RttvItem item = RttvItem.from("movies", (JSONObject) value);
            // Items rejected by RttvItem.from are skipped and do not count toward the cap or the
            // totals.
            if (item == null) continue;
            batch.add(item);
            count++;
            if (batch.size() >= BATCH_SIZE) {
              // The callback receives its own copy because batch is cleared and reused.
              List<RttvItem> ready = new ArrayList<>(batch);
              batch.clear();
              int total = count;
              deliver(current, () -> callback.onBatch(categoryId, ready, total));
            }
          }
          // After the cap is hit, the array is left unconsumed, so endArray is skipped; closing
          // the reader discards the rest.
          if (!limited) reader.endArray();
        }
        // Flushes the final partial batch before onComplete.
        if (!batch.isEmpty()) {
          List<RttvItem> ready = new ArrayList<>(batch);
          int total = count;
          deliver(current, () -> callback.onBatch(categoryId, ready, total));
        }
        int total = count;
        boolean lim = limited;
        deliver(current, () -> callback.onComplete(categoryId, total, lim));
      } catch (Exception ignored) {
        deliver(current, () -> callback.onError("movies", 0));
      } finally {
        if (connection != null) {
          connection.disconnect();
          if (inFlight == connection) inFlight = null;
        }
      }
    });
  }

  // Runs the action on the main thread only if no newer request has started meanwhile.
  private void deliver(int expectedEpoch, Runnable action) {
    main.post(() -> {
      if (epoch.get() == expectedEpoch) action.run();
    });
  }

  private HttpURLConnection connect(String action, String categoryId) throws Exception {
    // category_id is omitted when the id is null or "all".
    Uri.Builder builder = Uri.parse("https://streamhub.example/apps/tv/api.php").buildUpon()
      .appendQueryParameter("action", action);
    if (categoryId != null && !"all".equals(categoryId)) {
      builder.appendQueryParameter("category_id", categoryId);
    }
    String candidate = builder.build().toString();
    // The built URL must pass AppConfig.trustedEndpoint; otherwise a SecurityException surfaces as
    // onError with status 0.
    if (!AppConfig.trustedEndpoint(candidate)) throw new SecurityException("Invalid RTTV endpoint");
    HttpURLConnection connection = (HttpURLConnection) new URL(candidate).openConnection();
    // With redirects off, a 3xx reply reaches the loaders as a non-200 code and is reported
    // through onError.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(45_000);
    connection.setRequestMethod("GET");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Cache-Control", "no-store");
    connection.setRequestProperty("User-Agent", "RTTVNativePilot/0.16.1 Android");
    // Cookies the WebView holds for the app path are sent with the request.
    String cookie = CookieManager.getInstance().getCookie("https://streamhub.example/apps/tv/");
    if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
    return connection;
  }

  // Reads one JSON value into org.json types; numbers are kept as strings.
  private static Object readValue(JsonReader reader, int depth) throws Exception {
    // The top-level element is at depth 0, so anything nested below 16 levels throws, and the
    // loaders report that as onError with status 0.
    if (depth > 16) throw new IOException("JSON nesting limit");
    JsonToken token = reader.peek();
    switch (token) {
      case BEGIN_OBJECT: {
        JSONObject object = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) object.put(reader.nextName(), readValue(reader, depth + 1));
        reader.endObject();
        return object;
      }
      case BEGIN_ARRAY: {
        JSONArray array = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) array.put(readValue(reader, depth + 1));
        reader.endArray();
        return array;
      }
      case STRING:
        return reader.nextString();
      case NUMBER:
        // nextString returns the number's literal text, so values keep their exact digits instead
        // of passing through double.
        return reader.nextString();
      case BOOLEAN:
        return reader.nextBoolean();
      case NULL:
        reader.nextNull();
        return JSONObject.NULL;
      default:
        throw new IOException("Unexpected JSON value");
    }
  }
}
