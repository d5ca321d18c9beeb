/*
 * Exercises CatalogActivity, as the sign-in flow opens it, against PanelServer. Each test starts
 * from Screens.freshPanel and a "demo" sign-in, and ends with Screens.settle. Data is seeded
 * through RttvApi calls before a mode is opened; results are then read back from the grid, the
 * poster shelves, toasts and PanelServer.requests. The tests cover the home shelves, category and
 * search filters, batched movie loading with kept scroll, the order of favourites, the guide,
 * parental PIN gating and the TV layout. The last test drives MoviesCatalogLoader directly through
 * a recording callback.
 */
package tv.lannerex.nativepilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import panel.PanelServer;

/** The catalog's jobs, as the sign-in screen opens it, against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    private Activity catalog;

    @Before public void signIn() throws Exception {
        Screens.freshPanel();
        catalog = Screens.signIn("demo", "demo1234");
    }

    @After public void settle() { Screens.settle(); }

    /**
     * Saves one history record through RttvApi.progress; only series records get series_id "501".
     * A 5 ms pause follows each save, so consecutive saves never fall in the same millisecond.
     */
    private static void history(String key, String type, String id, String title, double position, double duration, boolean completed) throws Exception {
        RttvApi.progress(new JSONObject().put("key", key).put("type", type).put("id", id).put("title", title).put("series_id", type.equals("series") ? "501" : "")
                .put("position", position).put("duration", duration).put("completed", completed).put("ext", "mp4"));
        Thread.sleep(5);
    }

    /**
     * Catalog modes are switched by clicking the button whose text is the mode's label.
     */
    private void mode(int label) { Screens.click(catalog, catalog.getString(label)); }

    /**
     * In the phone layout the first EditText in the window is the search field; setText alone is
     * expected to refilter the grid.
     */
    private void search(String text) {
        EditText field = Screens.views(catalog.getWindow().getDecorView(), EditText.class).get(0);
        field.setText(text);
    }

    /**
     * The four saves come out as two shelves. Shelf 0 keeps only unfinished items with real
     * progress: Harbor (300/1200) and First (120/600). Second is completed and Third is at 5/600,
     * so neither appears there. Shelf 1 lists all four in reverse save order.
     */
    @Test public void homeShelvesShowUnfinishedAndAllHistoryNewestFirst() throws Exception {
        history("movie:1001", "movie", "1001", "First", 120, 600, false);
        history("movie:1002", "movie", "1002", "Second", 590, 600, true);
        history("series:501:1:2", "series", "50102", "Harbor Detectives — Cargo", 300, 1200, false);
        history("movie:1003", "movie", "1003", "Third", 5, 600, false);
        // Moving to movies and back to home makes home rebuild its shelves from the history just
        // written.
        mode(R.string.movies);
        mode(R.string.home);
        Screens.waitUntil("two shelves", () -> Screens.posterLists(catalog).size() == 2);
        List<List<String>> shelves = Screens.posterLists(catalog);
        assertEquals(List.of("Harbor Detectives — Cargo", "First"), shelves.get(0));
        assertEquals(List.of("Third", "Harbor Detectives — Cargo", "Second", "First"), shelves.get(1));

        // The first card of shelf 0 is the episode. Its detail intent opens the series, 501, not
        // episode 50102.
        Screens.tapCard(catalog, 0, 0);
        Intent detail = shadowOf(catalog).getNextStartedActivity();
        assertEquals("series", detail.getStringExtra("kind"));
        assertEquals("501", detail.getStringExtra("id"));
    }

    @Test public void liveFiltersByCategoryAndSearchAndOffersParentalControlOnce() throws Exception {
        mode(R.string.live);
        Screens.waitUntil("live channels", () -> Screens.grid(catalog).size() == 5);
        // The first live load offers the parental setting in a dialog; the negative button
        // dismisses it.
        AlertDialog offered = Screens.dialog();
        assertEquals(catalog.getString(R.string.parental_setting), shadowOf(offered).getTitle().toString());
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        Screens.click(catalog, "Sports");
        assertEquals(List.of("Goal TV", "Tennis Live"), Screens.grid(catalog));
        Screens.click(catalog, "News");
        assertEquals(List.of("Daily News", "City News 24"), Screens.grid(catalog));
        // Search works inside the chosen category: within News, lowercase "city" still matches
        // "City News 24". "zzz" leaves an empty grid.
        search("city");
        assertEquals(List.of("City News 24"), Screens.grid(catalog));
        search("zzz");
        assertEquals(List.of(), Screens.grid(catalog));

        mode(R.string.series);
        Screens.waitUntil("series", () -> Screens.grid(catalog).size() == 3);
        Screens.click(catalog, "Crime");
        assertEquals(List.of("Harbor Detectives", "Night Patrol"), Screens.grid(catalog));
        search("night");
        assertEquals(List.of("Night Patrol"), Screens.grid(catalog));

        // ⟳ forces a second live_streams request. The same dialog instance afterwards shows the
        // parental offer was not made again.
        mode(R.string.live);
        Screens.click(catalog, "\u27F3");
        Screens.waitUntil("reloaded channels", () -> Screens.requests("GET /apps/tv/api.php?action=live_streams") == 2);
        Screens.waitUntil("live channels", () -> Screens.grid(catalog).size() == 5);
        assertSame("offered once", offered, Screens.dialog());
        // Back from live returns to home, which shows history_empty because this test saved no
        // history.
        catalog.onBackPressed();
        Screens.waitForText(catalog, catalog.getString(R.string.history_empty));
    }

    /**
     * The status first reads movies_loading and ends as titles_count with 200 and the phone label,
     * once every batch has arrived.
     */
    @Test public void moviesLoadInBatchesPerCategory() throws Exception {
        mode(R.string.movies);
        TextView status = (TextView) Screens.find(catalog.getWindow().getDecorView(), catalog.getString(R.string.movies_loading));
        Screens.waitUntil("all movies", () -> status.getText().toString().equals(catalog.getString(R.string.titles_count, 200, catalog.getString(R.string.device_phone))));
        assertEquals(200, Screens.grid(catalog).size());
        RecyclerView grid = Screens.views(catalog.getWindow().getDecorView(), RecyclerView.class).get(0);
        // After scrolling to 120 and laying out, the first visible item is past 100. The later
        // check lets the restored position differ by at most 2.
        grid.scrollToPosition(120);
        Screens.layout(grid);
        int first = ((GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue(first > 100);
        mode(R.string.home);
        mode(R.string.movies);
        RecyclerView back = Screens.views(catalog.getWindow().getDecorView(), RecyclerView.class).get(0);
        Screens.layout(back);
        assertEquals("scroll kept", first, ((GridLayoutManager) back.getLayoutManager()).findFirstVisibleItemPosition(), 2);
        // Picking Comedy sends vod_streams with category_id=11 and gives 61 titles; the status
        // text is watched until it starts with "61 ".
        Screens.click(catalog, "Comedy");
        Screens.waitUntil("comedies", () -> status.getText().toString().startsWith("61 "));
        assertEquals(61, Screens.grid(catalog).size());
        assertTrue(PanelServer.requests.contains("GET /apps/tv/api.php?action=vod_streams&category_id=11 demo"));
        search("silent");
        List<String> found = Screens.grid(catalog);
        assertFalse(found.isEmpty());
        for (String title : found) assertTrue(title, title.startsWith("Silent"));
    }

    /**
     * Favourites are saved as series, then movies, then live, yet the grid shows live, movies,
     * series. The order therefore follows the kind, not the order of saving.
     */
    @Test public void favoritesListLiveThenMoviesThenSeries() throws Exception {
        String poster = "https://streamhub.example/apps/tv/posters/poster1.png";
        RttvApi.favorite("series", new JSONObject().put("id", "501").put("series_id", "501").put("name", "Harbor Detectives").put("cover", poster));
        RttvApi.favorite("movies", new JSONObject().put("id", "1004").put("stream_id", "1004").put("name", "Saved Movie").put("stream_icon", poster));
        RttvApi.favorite("live", new JSONObject().put("id", "103").put("stream_id", "103").put("name", "Goal TV").put("stream_icon", poster));
        mode(R.string.favorites);
        Screens.waitUntil("favourites", () -> Screens.grid(catalog).size() == 3);
        assertEquals(List.of("Goal TV", "Saved Movie", "Harbor Detectives"), Screens.grid(catalog));
        // All three entries share one poster url. The grid is laid out each round so its cards
        // bind, until three ImageViews hold a drawable.
        Screens.waitUntil("posters", () -> {
            RecyclerView grid = Screens.views(catalog.getWindow().getDecorView(), RecyclerView.class).get(0);
            Screens.layout(grid);
            return Screens.views(grid, ImageView.class).stream().filter(v -> v.getDrawable() != null).count() == 3;
        });
    }

    /**
     * The guide opens as the next activity, with a "category  |  channel" heading for the first
     * channel. Pressing epg_12h must add more than 100 characters of programme text, and epg_more
     * then reaches a page with no channels.
     */
    @Test public void guidePagesChannelsWithTheirProgrammes() throws Exception {
        mode(R.string.live);
        Screens.waitUntil("live channels", () -> Screens.grid(catalog).size() == 5);
        Screens.click(catalog, catalog.getString(R.string.epg_button));
        Activity guide = Screens.next(catalog);
        Screens.waitForText(guide, "News  |  Daily News");
        Screens.waitUntil("programmes", () -> Screens.texts(guide.getWindow().getDecorView()).contains("Morning Report"));
        String twelve = Screens.texts(guide.getWindow().getDecorView());
        Screens.click(guide, guide.getString(R.string.epg_12h));
        Screens.waitUntil("24 h of programmes", () -> Screens.texts(guide.getWindow().getDecorView()).length() > twelve.length() + 100);
        Screens.click(guide, guide.getString(R.string.epg_more));
        Screens.waitForText(guide, guide.getString(R.string.epg_empty));
    }

    /**
     * With the panel offline the live list fails, so the guide button has no channels; it shows an
     * epg_empty toast instead of opening a screen.
     */
    @Test public void guideWithoutChannelsSaysSo() {
        PanelServer.offline = true;
        mode(R.string.live);
        Screens.waitForText(catalog, catalog.getString(R.string.catalog_failed));
        Screens.click(catalog, catalog.getString(R.string.epg_button));
        assertEquals(catalog.getString(R.string.epg_empty), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The tenth ⚙ entry, then its third option, asks for a PIN. "12" is refused with
     * parental_bad_pin, and "2468" enables the control.
     */
    @Test public void parentalControlHidesAdultMoviesAndChannelsUntilThePin() throws Exception {
        Screens.click(catalog, "\u2699");
        Screens.choose(9);
        Screens.choose(2);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        pin("12");
        assertEquals(catalog.getString(R.string.parental_bad_pin), ShadowToast.getTextOfLatestToast());
        Screens.click(catalog, "\u2699");
        Screens.choose(9);
        Screens.choose(2);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        pin("2468");
        assertTrue(RttvParental.enabled(catalog));

        // With the control on, the status still reports 200 movies, but the grid shows 199 and
        // leaves out "Erotica Frontier".
        mode(R.string.movies);
        String loaded = catalog.getString(R.string.titles_count, 200, catalog.getString(R.string.device_phone));
        Screens.waitUntil("all movies", () -> Screens.texts(catalog.getWindow().getDecorView()).contains(loaded));
        assertEquals(199, Screens.grid(catalog).size());
        assertFalse(Screens.grid(catalog).contains("Erotica Frontier"));

        // Live hides one of five channels. Opening the locked category asks for the PIN: "1111"
        // gives parental_wrong_pin, which differs from the bad_pin message above, and "2468" shows
        // its one channel.
        mode(R.string.live);
        Screens.waitUntil("live channels", () -> Screens.grid(catalog).size() == 4);
        assertFalse(Screens.grid(catalog).contains("Night Channel"));
        Screens.click(catalog, "\uD83D\uDD12 Adultos +18");
        pin("1111");
        assertEquals(catalog.getString(R.string.parental_wrong_pin), ShadowToast.getTextOfLatestToast());
        Screens.click(catalog, "\uD83D\uDD12 Adultos +18");
        pin("2468");
        assertEquals(List.of("Night Channel"), Screens.grid(catalog));
    }

    /**
     * Types into the first EditText of the dialog currently open and confirms it.
     */
    private void pin(String value) {
        ((EditText) Screens.views(Screens.dialog().getWindow().getDecorView(), EditText.class).get(0)).setText(value);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * These qualifiers give a 960×540 dp landscape television. The catalog then shows the category
     * rail, and search becomes a button that opens a dialog instead of an inline field.
     */
    @Config(qualifiers = "w960dp-h540dp-land-television")
    @Test public void televisionUsesTheCategoryRailAndTheSearchDialog() throws Exception {
        mode(R.string.live);
        Screens.waitUntil("live channels", () -> Screens.grid(catalog).size() == 5);
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        Screens.click(catalog, "Sports");
        assertEquals(List.of("Goal TV", "Tennis Live"), Screens.grid(catalog));
        Screens.click(catalog, "\u2315 " + catalog.getString(R.string.search));
        ((EditText) Screens.views(Screens.dialog().getWindow().getDecorView(), EditText.class).get(0)).setText("tennis");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Tennis Live"), Screens.grid(catalog));
    }

    /** Records what a movie loader delivers. */
    private static final class Recorder implements MoviesCatalogLoader.Callback {
        final List<Integer> batches = new java.util.ArrayList<>();
        int total = -1, error = -1;
        boolean unauthorized;
        @Override public void onCategories(org.json.JSONArray categories) { total = categories.length(); }
        @Override public void onBatch(String category, List<RttvItem> added, int loaded) { batches.add(added.size()); }
        @Override public void onComplete(String category, int count, boolean limited) { total = count; }
        @Override public void onError(String scope, int status) { error = status; }
        @Override public void onUnauthorized() { unauthorized = true; }
    }

    /**
     * All 200 movies arrive in two batches, 180 then 20. The stale request for "12" is cancelled
     * before its results arrive, so its recorder stays untouched while "10" delivers 80 in one
     * batch. A category id that is not numeric throws at once, on the calling thread.
     */
    @Test public void movieLoaderBatchesCompletesDropsStaleResultsAndReportsTheSession() throws Exception {
        MoviesCatalogLoader loader = new MoviesCatalogLoader();
        Recorder all = new Recorder();
        loader.loadMovies("all", all);
        Screens.waitUntil("all movies", () -> all.total == 200);
        assertEquals(List.of(180, 20), all.batches);

        Recorder stale = new Recorder();
        loader.loadMovies("12", stale);
        loader.cancel();
        Recorder drama = new Recorder();
        loader.loadMovies("10", drama);
        Screens.waitUntil("dramas", () -> drama.total == 80);
        assertEquals(List.of(80), drama.batches);
        assertEquals(List.of(), stale.batches);
        assertEquals(-1, stale.total);
        assertEquals(-1, stale.error);
        assertThrows(IllegalArgumentException.class, () -> loader.loadMovies("1 OR 1", drama));

        // The session lives in the WebView CookieManager, so clearing it makes the next panel call
        // answer 401, which reaches onUnauthorized.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        Recorder signedOut = new Recorder();
        loader.loadCategories(signedOut);
        Screens.waitUntil("the 401", () -> signedOut.unauthorized);
    }
}
