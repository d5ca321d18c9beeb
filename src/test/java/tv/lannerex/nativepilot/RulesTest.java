/*
 * Pure rules checked one at a time, most without any screen: the subscription expiry maths and the
 * entitlement built from an account reply, locale choice, which panel addresses are accepted and
 * how stream addresses are built, adult-name matching, programme-guide parsing, the series
 * autoplay queue and watch percentages. Each test feeds fixed inputs and asserts the exact result,
 * so every assert pins one rule. Only the autoplay test needs a built Activity, and only the
 * entitlement label needs the application's resources.
 */
package tv.lannerex.nativepilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, grouped by rule. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long EXPIRY = 1_797_778_800_000L; // 2026-12-20 15:00 UTC
    private static final long DAY = 86_400_000L;

    /**
     * A ten-digit value is read as seconds and multiplied by 1000, and a thirteen-digit value is
     * kept as milliseconds. An eight-digit value, the ten-digit "5000000000" and text with letters
     * all give 0. The warning window opens at windowStart, stays shut one millisecond earlier, and
     * is shut again once the expiry itself is reached. With a zero expiry the window never opens.
     * Whether expired() is true turns on its two flags: one day past the expiry with both flags
     * false still reads as not expired.
     */
    @Test public void expiryMathParsesSecondsOrMillisAndOpensTheWarningAtMidnightFiveDaysBefore() {
        assertEquals(EXPIRY, RttvExpiryMath.parseEpochMillis("1797778800"));
        assertEquals(EXPIRY + 123, RttvExpiryMath.parseEpochMillis("1797778800123"));
        assertEquals(0, RttvExpiryMath.parseEpochMillis("12345678"));
        assertEquals(0, RttvExpiryMath.parseEpochMillis("5000000000"));
        assertEquals(0, RttvExpiryMath.parseEpochMillis("17977788OO"));
        long windowStart = 1_797_292_800_000L; // 2026-12-15 00:00 UTC
        assertFalse(RttvExpiryMath.warningWindow(EXPIRY, windowStart - 1));
        assertTrue(RttvExpiryMath.warningWindow(EXPIRY, windowStart));
        assertFalse(RttvExpiryMath.warningWindow(EXPIRY, EXPIRY));
        assertFalse(RttvExpiryMath.warningWindow(0, windowStart));
        assertTrue(RttvExpiryMath.expired(0, 0, false, true));
        assertFalse(RttvExpiryMath.expired(EXPIRY, EXPIRY + DAY, false, false));
        assertTrue(RttvExpiryMath.expired(EXPIRY, EXPIRY, true, false));
    }

    /**
     * The second argument is the server's clock. Two days before expiry the state is known, in its
     * warning window, not expired and marked as checked against the server. Passing 0 leaves the
     * state unverified and not expired. A status of " Expired " with surrounding spaces and a null
     * exp_date still reads as expired, but the state is not known and its label is empty.
     */
    @Test public void entitlementReadsTheAccountAgainstTheServerClock() throws Exception {
        JSONObject account = new JSONObject().put("user_info", new JSONObject().put("status", "Active").put("exp_date", "1797778800"));
        RttvEntitlement.State warning = RttvEntitlement.fromJson(account, EXPIRY - 2 * DAY);
        assertTrue(warning.known && warning.warning && !warning.expired && warning.serverClockVerified);
        assertEquals("Subscription valid until Dec 20, 2026", warning.expiryLabel(RuntimeEnvironment.getApplication()));
        RttvEntitlement.State over = RttvEntitlement.fromJson(account, EXPIRY);
        assertTrue(over.expired && !over.warning);
        RttvEntitlement.State deviceClock = RttvEntitlement.fromJson(account, 0);
        assertFalse(deviceClock.serverClockVerified || deviceClock.expired);
        RttvEntitlement.State unknown = RttvEntitlement.fromJson(new JSONObject().put("user_info", new JSONObject().put("status", " Expired ").put("exp_date", JSONObject.NULL)), EXPIRY);
        assertTrue(unknown.expired && !unknown.known);
        assertEquals("", unknown.expiryLabel(RuntimeEnvironment.getApplication()));
    }

    /**
     * An explicit choice wins over the device language. "auto" takes the device language when it
     * is supported, so "de" falls back to "en". An unknown choice with a null device language also
     * gives "en".
     */
    @Test public void localePolicyTakesTheChoiceOrASupportedDeviceLanguage() {
        assertEquals("pt", LocalePolicy.resolve("pt", "en"));
        assertEquals("es", LocalePolicy.resolve("auto", "es"));
        assertEquals("en", LocalePolicy.resolve("auto", "de"));
        assertEquals("en", LocalePolicy.resolve("xx", null));
    }

    /**
     * Only https on the panel host, on the default port or an explicit 443, with no user part and
     * under the /apps/tv/ folder, is trusted. Plain http, another host, port 8443, a user@ prefix,
     * another folder and null are all refused. contentUrl refuses a kind it does not know, an id
     * carrying query characters and an extension containing a slash.
     */
    @Test public void onlyThePanelFolderIsTrustedAndStreamUrlsAreChecked() {
        assertTrue(AppConfig.trustedEndpoint("https://streamhub.example/apps/tv/api.php?action=account"));
        assertTrue(AppConfig.trustedEndpoint("https://streamhub.example:443/apps/tv/login.php"));
        for (String url : new String[]{"http://streamhub.example/apps/tv/api.php", "https://streaming.example/apps/tv/api.php",
                "https://streamhub.example:8443/apps/tv/api.php", "https://user@streamhub.example/apps/tv/api.php", "https://streamhub.example/apps/other/", null})
            assertFalse(url, AppConfig.trustedEndpoint(url));
        assertEquals("https://streamhub.example/apps/tv/stream/series/50101.mkv", AppConfig.contentUrl("series", "50101", "mkv"));
        assertThrows(IllegalArgumentException.class, () -> AppConfig.contentUrl("radio", "1", "mp4"));
        assertThrows(IllegalArgumentException.class, () -> AppConfig.contentUrl("movie", "1&x=2", "mp4"));
        assertThrows(IllegalArgumentException.class, () -> AppConfig.contentUrl("movie", "1", "m/p4"));
        assertEquals("live_categories", AppConfig.categoriesAction("live"));
        assertEquals("series", AppConfig.catalogAction("series"));
        assertEquals("vod_streams", AppConfig.catalogAction("movies"));
    }

    /**
     * "Essex" contains "sex" inside a word and does not match, while "XXX" standing alone does.
     */
    @Test public void adultMarkersMatchWholeWordsOnly() {
        assertTrue(RttvParental.adultName("Adultos +18"));
        assertTrue(RttvParental.adultName("Pornografía clásica"));
        assertTrue(RttvParental.adultName("Late XXX"));
        assertFalse(RttvParental.adultName("Essex Live"));
        assertFalse(RttvParental.adultName(null));
    }

    /**
     * With a 12-hour horizon, "Over" (already ended) and "Tomorrow" (20 hours ahead) are dropped.
     * "News" is kept even though it is closed by end_timestamp rather than stop_timestamp. The
     * Base64 title is decoded, and the entries are sorted by start time. A 24-hour horizon keeps
     * "Tomorrow" too, giving 3 entries.
     */
    @Test public void epgParsingDecodesTitlesKeepsTheHorizonAndSorts() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String later = Base64.encodeToString("Late Movie".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("title", later).put("start_timestamp", now + 3600).put("stop_timestamp", now + 7200))
                .put(new JSONObject().put("title", "News").put("start_timestamp", now - 600).put("end_timestamp", now + 600))
                .put(new JSONObject().put("title", "Over").put("start_timestamp", now - 7200).put("stop_timestamp", now - 3600))
                .put(new JSONObject().put("title", "Tomorrow").put("start_timestamp", now + 20 * 3600).put("stop_timestamp", now + 21 * 3600));
        String body = new JSONObject().put("epg_listings", rows).toString();
        List<RttvEpg.Entry> twelve = RttvEpg.parse(body, 12);
        assertEquals(2, twelve.size());
        assertEquals("News", twelve.get(0).title);
        assertEquals("Late Movie", twelve.get(1).title);
        assertEquals(3, RttvEpg.parse(body, 24).size());
        assertTrue(RttvEpg.parse("not json", 12).isEmpty());
    }

    /**
     * After episode 4 (season 2, episode 1), the queue is 5 (season 2, episode 2) and then 7
     * (season 10), so seasons sort as numbers, not as text. The row with id "x" is left out, and
     * the extension "m/x" becomes "mp4". The last episode and an unknown id both give an empty
     * string.
     */
    @Test public void autoplayQueuesTheRestInSeasonOrderAndStepsThroughIt() throws Exception {
        JSONArray flat = new JSONArray()
                .put(new JSONObject().put("id", "7").put("season", "10").put("episode_num", "1"))
                .put(new JSONObject().put("id", "5").put("season", "2").put("episode_num", "2").put("container_extension", "m/x"))
                .put(new JSONObject().put("id", "4").put("season", "2").put("episode_num", "1"))
                .put(new JSONObject().put("id", "x").put("season", "2").put("episode_num", "3"));
        JSONObject details = new JSONObject().put("episodes", flat);
        JSONArray queue = new JSONArray(RttvSeriesAutoplay.remainingQueue(details, "4"));
        assertEquals(2, queue.length());
        assertEquals("5", queue.getJSONObject(0).getString("id"));
        assertEquals("mp4", queue.getJSONObject(0).getString("ext"));
        assertEquals("7", queue.getJSONObject(1).getString("id"));
        assertEquals("", RttvSeriesAutoplay.remainingQueue(details, "7"));
        assertEquals("", RttvSeriesAutoplay.remainingQueue(details, "99"));

        // Each nextIntent call takes the head of the queue carried in the current intent and
        // passes on the series id. With no episode title the title ends in "Show — ". Once the
        // queue is used up the call returns null.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Intent current = new Intent().putExtra("series_title", "Show").putExtra("series_id", "3").putExtra("autoplay_queue", queue.toString());
        Intent next = RttvSeriesAutoplay.nextIntent(activity, current);
        assertEquals("5", next.getStringExtra("id"));
        assertEquals("3", next.getStringExtra("series_id"));
        assertEquals("Show — ", next.getStringExtra("title"));
        Intent last = RttvSeriesAutoplay.nextIntent(activity, next);
        assertEquals("10", last.getStringExtra("season"));
        assertNull(RttvSeriesAutoplay.nextIntent(activity, last));
    }

    /**
     * 30 of 120 seconds is 25. The completed flag forces 100, and an overrun is capped at 100.
     * NaN, a zero duration and a null entry give 0. The position 753.6 rounds up to 754.
     */
    @Test public void watchPercentageRoundsCapsAndHonoursCompleted() throws Exception {
        assertEquals(25, WatchProgress.percentage(30, 120, false));
        assertEquals(100, WatchProgress.percentage(5, 120, true));
        assertEquals(100, WatchProgress.percentage(500, 120, false));
        assertEquals(0, WatchProgress.percentage(Double.NaN, 120, false));
        assertEquals(0, WatchProgress.percentage(30, 0, false));
        assertEquals(0, WatchProgress.percentage(null));
        assertEquals(754, WatchProgress.positionSeconds(new JSONObject().put("position", 753.6)));
    }
}
