/*
 * Opens details, episodes, live previews and the player the same way the catalog does, after a
 * "demo" sign-in on a fresh PanelServer. The player's internal timers depend on the Robolectric
 * main-looper clock, so waitWithClock and advance move that clock in 20 ms steps. Between steps
 * they sleep briefly, letting ExoPlayer's own thread catch up. exo() reads the activities' private
 * ExoPlayer fields through reflection to check playback state and position. Progress and
 * favourites are seeded or read back through RttvApi, and events through Screens.events.
 */
package tv.lannerex.nativepilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import panel.PanelServer;

/** Details, favourites, episodes, live preview and the player, opened as the catalog opens them. */
@RunWith(RobolectricTestRunner.class)
public class DetailPlayerTest {
    private Activity catalog;

    @Before public void signIn() throws Exception {
        Screens.freshPanel();
        catalog = Screens.signIn("demo", "demo1234");
    }

    @After public void settle() { Screens.settle(); }

    /** Opens the n-th card of a catalog mode. */
    private Activity open(int mode, int count, int card) throws Exception {
        Screens.click(catalog, catalog.getString(mode));
        Screens.waitUntil("the grid", () -> Screens.grid(catalog).size() == count);
        Screens.tapCard(catalog, 0, card);
        return Screens.next(catalog);
    }

    private static ExoPlayer exo(Activity activity, String field) throws Exception {
        // Reflection reaches the private player field; it reads null until the activity has
        // created its player.
        java.lang.reflect.Field f = activity.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (ExoPlayer) f.get(activity);
    }

    /** Waits while the clock moves on a little at a time, as the player's own timers need. */
    private static void waitWithClock(String what, BooleanSupplier condition) throws Exception {
        // Up to 4000 rounds of 20 ms of looper time, which is 80 s on the clock, each with a 2 ms
        // real sleep, before giving up.
        for (int i = 0; i < 4000; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        throw new AssertionError(what + " not reached");
    }

    private static void waitForState(Activity activity, String field, int state) throws Exception {
        waitWithClock("player state " + state, () -> {
            try { ExoPlayer player = exo(activity, field); return player != null && player.getPlaybackState() == state; }
            catch (Exception error) { throw new AssertionError(error); }
        });
    }

    /** Moves the clock on in small steps so the player's thread keeps up. */
    private static void advance(double seconds) throws Exception {
        // seconds × 50 steps of 20 ms advance exactly that many seconds; for example advance(31)
        // runs 1550 steps and advance(1.5) runs 75.
        for (int i = 0; i < seconds * 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(1); }
    }

    /** Taps Watch on a details screen and returns the player once it is ready. */
    private static Activity watch(Activity detail) throws Exception {
        Screens.click(detail, detail.getString(R.string.watch));
        Activity player = Screens.next(detail);
        waitForState(player, "player", Player.STATE_READY);
        return player;
    }

    private static JSONObject history(String key) throws Exception {
        // optJSONObject gives null for a key with no history, which the waits below read as "not
        // saved yet".
        return RttvApi.library().object().getJSONObject("history").optJSONObject(key);
    }

    @Test public void movieDetailsAndFavouriteToggle() throws Exception {
        Activity detail = open(R.string.movies, 200, 0);
        Screens.waitForText(detail, "A story about the ");
        String meta = Screens.texts(detail.getWindow().getDecorView());
        // The genre varies from movie to movie, so any of the three genres the panel assigns is
        // accepted.
        assertTrue(meta, meta.contains("  ·  Drama  ·  ★ ") || meta.contains("  ·  Comedy  ·  ★ ") || meta.contains("  ·  Adventure  ·  ★ "));
        Screens.waitForText(detail, "☆ " + detail.getString(R.string.favorite));
        Button favorite = (Button) Screens.find(detail.getWindow().getDecorView(), "☆ " + detail.getString(R.string.favorite));
        // The favourite button stays disabled until the library has been read, so a click cannot
        // act on an unknown state.
        Screens.waitUntil("the library read", favorite::isEnabled);
        favorite.performClick();
        Screens.waitUntil("added", () -> detail.getString(R.string.favorite_added).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("★ " + detail.getString(R.string.favorite), favorite.getText().toString());
        Screens.click(catalog, catalog.getString(R.string.favorites));
        Screens.waitUntil("the favourite", () -> Screens.grid(catalog).size() == 1);
        favorite.performClick();
        Screens.waitUntil("removed", () -> detail.getString(R.string.favorite_removed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void favouriteMatchesWrappedEntriesBySeriesId() throws Exception {
        // This favourite has an unrelated id and its series_id is nested under "item". The second
        // series card, 502, must still show as a favourite.
        RttvApi.favorite("series", new JSONObject().put("id", "x502").put("item", new JSONObject().put("series_id", "502")));
        Activity detail = open(R.string.series, 3, 1);
        Screens.waitForText(detail, "★ " + detail.getString(R.string.favorite));
    }

    @Test public void detailsOfAnUnknownOrInvalidItem() {
        Intent unknown = new Intent(catalog, DetailActivity.class).putExtra("kind", "movie").putExtra("id", "9999").putExtra("title", "Gone");
        Activity detail = Robolectric.buildActivity(DetailActivity.class, unknown).setup().get();
        Screens.waitForText(detail, detail.getString(R.string.details_unavailable));
        Intent invalid = new Intent(catalog, DetailActivity.class).putExtra("kind", "movie").putExtra("id", "12a");
        // A non-numeric id makes DetailActivity finish during setup, while an unknown numeric id
        // stays open and reports details_unavailable.
        assertTrue(Robolectric.buildActivity(DetailActivity.class, invalid).setup().get().isFinishing());
    }

    @Test public void seriesSeasonsEpisodesWithProgressOpenThePlayerWithTheQueue() throws Exception {
        // Episode 1 is completed and shows as watched, and episode 2 at 600 of 1200 shows 50%.
        // Episode 3 has no record and shows as not started.
        RttvApi.progress(new JSONObject().put("key", "series:501:1:1").put("position", 1190).put("duration", 1200).put("completed", true));
        RttvApi.progress(new JSONObject().put("key", "series:501:1:2").put("position", 600).put("duration", 1200).put("completed", false));
        Activity detail = open(R.string.series, 3, 0);
        Screens.waitForText(detail, detail.getString(R.string.season_number, "3"));
        Screens.waitForText(detail, detail.getString(R.string.episode_button, "1", "1", "Arrival") + "  ·  " + detail.getString(R.string.progress_watched));
        Screens.waitForText(detail, detail.getString(R.string.episode_button, "1", "2", "Cargo") + "  ·  " + detail.getString(R.string.progress_percent, 50));
        Screens.waitForText(detail, detail.getString(R.string.episode_button, "1", "3", "Low Tide") + "  ·  " + detail.getString(R.string.episode_not_started));
        Screens.click(detail, detail.getString(R.string.season_number, "2"));
        Screens.click(detail, detail.getString(R.string.episode_button, "2", "1", "Return") + "  ·  " + detail.getString(R.string.episode_not_started));
        // Playing episode 2×1 passes its id with the series id, plus an autoplay queue of the
        // later episodes, 50202 then 50301.
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals("50201", play.getStringExtra("id"));
        assertEquals("501", play.getStringExtra("series_id"));
        JSONArray queue = new JSONArray(play.getStringExtra("autoplay_queue"));
        assertEquals(2, queue.length());
        assertEquals("50202", queue.getJSONObject(0).getString("id"));
        assertEquals("50301", queue.getJSONObject(1).getString("id"));
    }

    @Test public void liveDetailsPreviewTheChannelAndShowItsGuide() throws Exception {
        Activity detail = open(R.string.live, 5, 0);
        Screens.waitUntil("the guide", () -> Screens.texts(detail.getWindow().getDecorView()).contains("Morning Report"));
        waitForState(detail, "livePreview", Player.STATE_READY);
        Screens.waitForText(detail, detail.getString(R.string.preview_playing));
        // The preview player reaches READY and the panel saw the live channel requested as an
        // .m3u8 stream.
        assertTrue(PanelServer.requests.contains("GET /apps/tv/stream/live/101.m3u8 demo"));
    }

    @Test public void moviePlaysSavesProgressAndResumesFromContinueWatching() throws Exception {
        Activity player = watch(open(R.string.movies, 200, 1));
        // 31 s of clock passes the periodic save, so a history record for 1002 appears before any
        // pause.
        advance(31);
        Screens.waitUntil("progress saved every 30 s", () -> { try { return history("movie:1002") != null; } catch (Exception e) { return false; } });
        assertTrue(Screens.events("play").stream().anyMatch(e -> "1002".equals(e.optString("id"))));
        assertTrue(Screens.events("heartbeat").stream().anyMatch(e -> "movie".equals(e.optString("mode"))));
        // Pausing saves again, and the resume check below relies on the saved position being at
        // least 30 s.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
        Screens.waitUntil("progress saved on pause", () -> { try { return history("movie:1002").getDouble("position") >= 30; } catch (Exception e) { return false; } });
        int percent = WatchProgress.percentage(history("movie:1002"));

        Screens.click(catalog, catalog.getString(R.string.home));
        // Home then shows one continue-watching card with the same percentage WatchProgress
        // derives from the saved record. Opening it starts playback at 30 000 ms or later.
        Screens.waitUntil("continue watching", () -> Screens.posterLists(catalog).size() == 2 && Screens.posterLists(catalog).get(0).size() == 1);
        Screens.waitForText(catalog, catalog.getString(R.string.progress_percent, percent));
        Screens.tapCard(catalog, 0, 0);
        Activity resumed = watch(Screens.next(catalog));
        assertTrue(exo(resumed, "player").getCurrentPosition() >= 30_000);
    }

    @Test public void refusedStreamShowsItsHttpStatusAndReportsTheError() throws Exception {
        // Movie 9999 does not exist on the panel, so the stream answers 404. The player shows
        // "HTTP 404" and sends an error event whose detail ends in http=404.
        Intent intent = new Intent(catalog, PlayerActivity.class).putExtra("kind", "movie").putExtra("id", "9999").putExtra("title", "Gone");
        Activity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        String shown = player.getString(R.string.player_error, "HTTP 404");
        waitWithClock(shown, () -> Screens.find(player.getWindow().getDecorView(), shown) != null);
        Screens.waitUntil("the error event", () -> Screens.events("error").stream().anyMatch(e -> e.optString("detail").endsWith("http=404")));
    }

    @Test public void optionsToggleTheSurfaceKeepingThePositionAndGatePictureInPicture() throws Exception {
        Activity player = watch(open(R.string.movies, 200, 2));
        advance(12);
        long before = exo(player, "player").getCurrentPosition();
        View root = ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // A long click on the root opens the options. Option 0 switches to a TextureView, keeping
        // the position within a second. Option 1 shows diagnostics naming texture_view and the 12
        // s position. Option 3 explains that picture-in-picture must be enabled first.
        root.performLongClick();
        Screens.choose(0);
        assertEquals(1, Screens.views(root, TextureView.class).size());
        assertTrue(Math.abs(exo(player, "player").getCurrentPosition() - before) < 1000);
        root.performLongClick();
        Screens.choose(1);
        String diagnostics = shadowOf(Screens.dialog()).getMessage().toString();
        assertTrue(diagnostics, diagnostics.contains("texture_view") && diagnostics.contains(": 12s"));
        root.performLongClick();
        Screens.choose(3);
        assertEquals(player.getString(R.string.pip_enable_first), shadowOf(Screens.dialog()).getMessage().toString());
    }

    @Test public void episodeEndOpensTheNextOneOnlyWithAutoplayOn() throws Exception {
        Activity detail = open(R.string.series, 3, 0);
        String lowTide = detail.getString(R.string.episode_button, "1", "3", "Low Tide") + "  ·  " + detail.getString(R.string.episode_not_started);
        Screens.waitForText(detail, lowTide);
        Screens.click(detail, lowTide);
        Activity off = Screens.next(detail);
        // With autoplay off, 61 s plays episode 1×3 to its end and 6 s more starts nothing, yet
        // the episode is still saved as completed.
        advance(61);
        waitForState(off, "player", Player.STATE_ENDED);
        advance(6);
        assertNull(shadowOf(off).getNextStartedActivity());
        assertTrue(history("series:501:1:3").getBoolean("completed"));

        Screens.click(catalog, "\u2699");
        // The seventh ⚙ entry, first option, turns series autoplay on.
        Screens.choose(6);
        Screens.choose(0);
        assertTrue(RttvSeriesAutoplay.enabled(catalog));
        Screens.click(detail, lowTide);
        Activity on = Screens.next(detail);
        waitForState(on, "player", Player.STATE_ENDED);
        Screens.waitForText(on, on.getString(R.string.rttv_v163_next_episode));
        // With autoplay on, nothing has started 4 s after the next-episode notice, but by 5.5 s
        // episode 2×1 has opened and this player is finishing.
        advance(4);
        assertNull(shadowOf(on).peekNextStartedActivity());
        advance(1.5);
        Intent next = shadowOf(on).getNextStartedActivity();
        assertEquals("50201", next.getStringExtra("id"));
        assertEquals("2", next.getStringExtra("season"));
        assertTrue(on.isFinishing());
    }
}
