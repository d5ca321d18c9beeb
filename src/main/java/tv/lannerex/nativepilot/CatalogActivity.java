/*
 * Builds and runs the main browsing screen in code: a header with mode buttons, a status line, a
 * category rail, and either a poster grid or the home shelves. Switching mode goes through
 * setMode, which saves scroll positions, resets category and search, rebuilds the views through
 * render, and starts a load. Live and series catalogs are fetched whole from RttvApi on a worker
 * thread into the caches map. Movies arrive in batches through MoviesCatalogLoader and
 * moviesCallback. The library request supplies favorites and watch history, shouldHide filters
 * every poster list for parental control, and positions survive recreation through
 * onSaveInstanceState and onCreate.
 */
package tv.lannerex.nativepilot;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogActivity extends Activity {
    /**
     * Read once in onCreate. Its tv flag chooses between two layouts. TV gets a header menu, a
     * side category rail and a search dialog. Mobile gets a bottom menu, a horizontal category row
     * and an inline search field.
     */
    private DeviceProfile profile;
    /**
     * Containers created in buildShell. On TV, menu sits in the header; on mobile, it sits below
     * the body. content and categoryArea are emptied and refilled on every render.
     */
    private LinearLayout root, menu, body, categoryArea, content;
    /**
     * Set only while a mobile catalog view is shown. render nulls it, so refreshCategoryRail can
     * tell whether a mobile row exists to rebuild.
     */
    private HorizontalScrollView mobileCategories;
    private TextView title, count, status;
    private TextView expiryFooter;
    /**
     * Limits the warning dialog to one showing per activity instance, even though
     * checkSubscriptionStatus runs on every onResume.
     */
    private boolean expiryNoticeShown = false;
    /**
     * Once set, the expired dialog is not shown again and later warnings are suppressed.
     */
    private boolean expiryBlocking = false;
    private EditText searchInput;
    private Button searchButton;
    /**
     * Views of the current render. render nulls posters and both shelves first, so savePosition
     * and the movie callback never read a list that is no longer on screen.
     */
    private RecyclerView categories, posters, continueShelf, historyShelf;
    /**
     * Adapter of the last catalog grid built by render. Showing home or favorites does not reset
     * it, which is why filterAndShow and onBatch also check posters before scrolling.
     */
    private PosterAdapter cardAdapter;
    /**
     * Parallel with modeLabels: index i gives a mode id and its label. buildNavigation also passes
     * i to RttvNavIcons, so the order and length of both arrays must match.
     */
    private final String[] modes = {"home", "live", "movies", "series", "favorites"};
    private final int[] modeLabels = {R.string.home, R.string.live, R.string.movies,
            R.string.series, R.string.favorites};
    private final MoviesCatalogLoader moviesLoader = new MoviesCatalogLoader();
    /**
     * True from the start of a movie load until onComplete or a non-category error. onCategories
     * and the category error path use it to decide whether to go on and request the movie list.
     */
    private boolean movieLoading = false;
    /**
     * Filled only when a load completes, so loadMoviesCatalog can reuse the cache just for a
     * category that finished. An empty value means nothing complete is cached.
     */
    private String moviesLoadedCategory = "";
    /**
     * Grid index to scroll to once enough movie cards exist. -1 means nothing is pending.
     */
    private int pendingMovieScroll = -1;
    /**
     * Every method first checks the current mode, and the batch and completion methods also check
     * the category. The loader can report after the user has switched elsewhere, so only results
     * for the category now on screen touch the views.
     */
    private final MoviesCatalogLoader.Callback moviesCallback = new MoviesCatalogLoader.Callback() {
        @Override
        public void onCategories(JSONArray values) {
            // Categories are stored even if the user left movies, so a later visit does not
            // request them again.
            groups.put("movies", values);
            refreshCategoryRail();
            // A load started without categories begins by fetching them. Here the movie list
            // itself is requested, unless a cache has already been created for this load. Inside
            // this anonymous class, this is the callback object, the same one stored in
            // moviesCallback.
            if ("movies".equals(mode) && movieLoading && caches.get("movies") == null) {
                moviesLoader.loadMovies(category, this);
            }
        }

        @Override
        public void onBatch(
                String requestedCategory,
                List<RttvItem> items,
                int totalLoaded) {
            // Drops stale batches. If category was "12" when a load began and the user then picked
            // "all", batches tagged "12" are ignored here.
            if (!"movies".equals(mode)
                    || !requestedCategory.equals(category)) return;
            ArrayList<RttvItem> cache = caches.get("movies");
            if (cache == null) {
                cache = new ArrayList<>();
                caches.put("movies", cache);
            }
            // The cache holds every item received. The adapter only gets the items matching the
            // current search text and not hidden by parental control, as in filterAndShow, so
            // clearing the search later can rebuild from the cache.
            cache.addAll(items);
            if (cardAdapter != null && posters != null) {
                // Lowercased with Locale.ROOT and trimmed, the same way filterAndShow does. A
                // query of " Star " matches the title "Lone Star". No category test is needed,
                // because each loader run covers only one category.
                String search = query.toLowerCase(Locale.ROOT).trim();
                ArrayList<RttvItem> visible = new ArrayList<>();
                for (RttvItem item : items) {
                    if (shouldHide(item)) continue;
                    if (!search.isEmpty()
                            && !item.title.toLowerCase(Locale.ROOT).contains(search)) {
                        continue;
                    }
                    visible.add(item);
                }
                cardAdapter.appendItems(visible);
                // Restore the saved scroll position once enough items have arrived.
                if (pendingMovieScroll > 0
                        && cardAdapter.size() > pendingMovieScroll) {
                    final int wanted = pendingMovieScroll;
                    pendingMovieScroll = -1;
                    posters.post(() -> posters.scrollToPosition(wanted));
                }
            }
            // totalLoaded is the loader's running count of received titles. It can be larger than
            // the number of cards shown after search and parental filtering.
            status.setText(getString(
                    R.string.movies_loading_count,
                    totalLoaded));
        }

        @Override
        public void onComplete(
                String requestedCategory,
                int totalLoaded,
                boolean limitReached) {
            if (!"movies".equals(mode)
                    || !requestedCategory.equals(category)) return;
            // Marks this category as fully loaded, so returning to it via setMode reuses the cache
            // instead of reloading.
            movieLoading = false;
            moviesLoadedCategory = requestedCategory;
            // limitReached selects a message telling the user the list stopped at the loader's cap
            // rather than at the end of the catalog.
            status.setText(limitReached
                    ? getString(R.string.movies_limit, totalLoaded)
                    : getString(
                            R.string.titles_count,
                            totalLoaded,
                            profile.label(CatalogActivity.this)));
            // Replaces the count with the empty-catalog message only when the loader found nothing
            // and the grid is also empty.
            if (totalLoaded == 0
                    && cardAdapter != null
                    && cardAdapter.size() == 0) {
                status.setText(R.string.no_movies);
            }
        }

        @Override
        public void onError(String scope, int http) {
            if (!"movies".equals(mode)) return;
            // A failed category list does not stop the load: movies for the current category are
            // still requested. groups keeps no movies entry, so the next loadMoviesCatalog asks
            // for categories again.
            if ("categories".equals(scope)) {
                status.setText(getString(
                        R.string.movies_categories_failed,
                        http));
                if (movieLoading
                        && caches.get("movies") == null) {
                    moviesLoader.loadMovies(category, this);
                }
            } else {
                // Any other failure ends the load. moviesLoadedCategory stays empty, so the next
                // visit reloads instead of trusting the partial cache.
                movieLoading = false;
                status.setText(getString(
                        R.string.movies_failed,
                        http));
            }
        }

        @Override
        public void onUnauthorized() {
            // A 401 from the loader ends the session the same way as in loadCatalog and
            // fetchLibrary.
            loginExpired();
        }
    };
    /**
     * category "all" means no category filter. query is the raw search text; filters lowercase and
     * trim it each time.
     */
    private String mode = "home", category = "all", query = "";
    /**
     * Set after a correct PIN and kept for this activity instance. Only the extra-settings
     * callback in showSettings resets it.
     */
    private boolean parentalUnlocked = false;
    /**
     * Items per mode name. Live and series lists are replaced whole by loadCatalog. The "movies"
     * list grows batch by batch and is removed at the start of every movie load.
     */
    private final Map<String, ArrayList<RttvItem>> caches = new HashMap<>();
    /**
     * Raw category arrays per mode. Their objects are read through category_id and category_name
     * by the rail, chooseCategory, categoryLabel and the adult-category prompt.
     */
    private final Map<String, JSONArray> groups = new HashMap<>();
    /**
     * Replaced by fetchLibrary. They stay as empty arrays until the first successful library
     * response.
     */
    private JSONArray favoriteMovies = new JSONArray(), favoriteLive = new JSONArray(), favoriteSeries = new JSONArray();
    private JSONObject history = new JSONObject();
    private final AtomicInteger requestEpoch = new AtomicInteger();
    /**
     * First visible item index for each list, keyed by mode name or by "home:continue" and
     * "home:history". render and addShelf clamp the value to at least 0 before scrolling.
     */
    private final Map<String, Integer> position = new HashMap<>();

    /**
     * Wraps the context so resources resolve in the language chosen through RttvLocaleController.
     */
    @Override protected void attachBaseContext(Context baseContext) { super.attachBaseContext(RttvLocaleController.wrap(baseContext)); }

    /**
     * State is restored before buildShell, because buildNavigation reads mode to highlight the
     * active button. setMode is then called with the same mode, so the restored category and query
     * are not reset.
     */
    @Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        profile = DeviceProfile.from(this);
        // On TV, hides the system bars with sticky immersive flags while keeping the layout
        // stable.
        if (profile.tv) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (savedState != null) {
            mode = savedState.getString("mode", "home");
            category = savedState.getString("category", "all");
            query = savedState.getString("query", "");
            position.put("home:continue", savedState.getInt("homeContinue", 0));
            position.put("home:history", savedState.getInt("homeHistory", 0));
            // Only one catalog scroll value is saved, and it is filed under the restored mode.
            position.put(mode, savedState.getInt("catalogScroll", 0));
        }
        buildShell();
        fetchLibrary();
        setMode(mode);
    }

    private Button navButton(String label, Runnable action) {
        Button button = Ui.button(this, label);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Stacks the screen vertically: header, status line, body, then the footer. On TV the body
     * holds the category rail beside the content. On mobile the body holds only the content, with
     * the mode menu placed after it.
     */
    private void buildShell() {
        root = Ui.vertical(this);
        if (profile.tv) root.setPadding(Ui.dp(this, 10), Ui.dp(this, 7), Ui.dp(this, 10), Ui.dp(this, 7));
        else RttvMobileInsets.apply(this, root, 10, 7, 10, 7);
        root.setClipChildren(true); root.setClipToPadding(true); setContentView(root);

        LinearLayout header = Ui.horizontal(this);
        TextView brand = Ui.text(this, "StreamBox", profile.tv ? 28 : 25, true);
        brand.setTextColor(Ui.ACCENT);
        header.addView(brand, new LinearLayout.LayoutParams(Ui.dp(this, profile.tv ? 130 : 85), Ui.dp(this, 50)));
        if (profile.tv) {
            menu = Ui.horizontal(this);
            header.addView(menu, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
        }
        Button settings = navButton("\u2699", this::showSettings);
        header.addView(settings, new LinearLayout.LayoutParams(Ui.dp(this, 58), Ui.dp(this, 46)));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 55)));

        status = Ui.text(this, profile.label(this), profile.tv ? 11 : 12, false);
        status.setTextColor(Ui.MUTED);
        root.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 24)));

        // On TV, the menu was already added to the header above, so it can be filled here.
        if (profile.tv) buildNavigation();
        body = Ui.horizontal(this); body.setClipChildren(true); body.setClipToPadding(true);
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        categoryArea = Ui.vertical(this);
        categoryArea.setPadding(0, 0, Ui.dp(this, 8), 0);
        if (profile.tv) body.addView(categoryArea, new LinearLayout.LayoutParams(Ui.dp(this, 187), MATCH_PARENT));
        content = Ui.vertical(this); content.setClipChildren(true); content.setClipToPadding(true);
        content.setPadding(Ui.dp(this, 5), 0, 0, 0);
        body.addView(content, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // On mobile, the menu is added after the body, so it sits at the bottom as a tab bar.
        if (!profile.tv) {
            menu = Ui.horizontal(this);
            root.addView(menu, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 59)));
            buildNavigation();
        }
        // Stays empty until checkSubscriptionStatus supplies an expiry label.
        expiryFooter = Ui.text(this, "", profile.tv ? 11 : 12, false);
        expiryFooter.setGravity(android.view.Gravity.CENTER);
        expiryFooter.setTextColor(Ui.MUTED);
        root.addView(expiryFooter, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 20)));
    }
    /**
     * Rebuilt on every setMode so only the button of the current mode gets the active colours and
     * icon state.
     */
    private void buildNavigation() {
        menu.removeAllViews();
        for (int i = 0; i < modes.length; i++) {
            final String id = modes[i];
            Button button = navButton(getString(modeLabels[i]), () -> setMode(id));
            boolean active = mode.equals(id);
            button.setTextColor(active ? 0xFF101D2D : Ui.TEXT);
            button.setBackground(Ui.background(active ? Ui.ACCENT : Ui.PANEL_ALT, Ui.dp(this, 8), 0xFF35516D));
            RttvNavIcons.decorate(this, button, i, profile.tv, active);
            menu.addView(button, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        }
    }

    /**
     * The reset runs only on a real change. The old mode's scroll is saved while mode still names
     * it, the movie loader is stopped, and category and search go back to "all" and empty. Calling
     * with the current mode, as onCreate does, keeps them.
     */
    private void setMode(String next) {
        if (!next.equals(mode)) { savePosition(); if ("movies".equals(mode)) moviesLoader.cancel(); category = "all"; query = ""; }
        mode = next; buildNavigation(); render();
        // Posted so focus is requested after the rebuilt menu is attached. The menu's child order
        // matches modes, so index i finds the active button.
        if (profile.tv) menu.post(() -> { for (int i = 0; i < modes.length; i++) if (mode.equals(modes[i]) && menu.getChildCount() > i) { menu.getChildAt(i).requestFocus(); break; } });
        // Home and favorites refetch the library every time they are shown. Movies may reuse a
        // completed load. Live and series load only when nothing is cached, and the refresh button
        // forces a reload.
        if (!(mode.equals("home") || mode.equals("favorites"))) {
            if ("movies".equals(mode)) loadMoviesCatalog(false);
            else if (!caches.containsKey(mode)) loadCatalog(mode);
        } else fetchLibrary();
    }

    /**
     * Reads the first visible index of every list that is still attached and files it under the
     * current mode, so it must run before mode changes. An empty list yields -1, which later
     * restores clamp to 0.
     */
    private void savePosition() {
        if (posters != null && posters.getLayoutManager() instanceof GridLayoutManager) position.put(mode, ((GridLayoutManager) posters.getLayoutManager()).findFirstVisibleItemPosition());
        if (continueShelf != null && continueShelf.getLayoutManager() instanceof LinearLayoutManager) position.put("home:continue", ((LinearLayoutManager) continueShelf.getLayoutManager()).findFirstVisibleItemPosition());
        if (historyShelf != null && historyShelf.getLayoutManager() instanceof LinearLayoutManager) position.put("home:history", ((LinearLayoutManager) historyShelf.getLayoutManager()).findFirstVisibleItemPosition());
    }

    /**
     * Movies are delegated as a forced reload. Other modes fetch categories and items one after
     * the other on RttvApi.WORK. A 401 on the item request opens the login screen. Any other
     * non-OK response, or a parse error, ends in the generic failure message.
     */
    private void loadCatalog(final String selectedMode) {
        if ("movies".equals(selectedMode)) { loadMoviesCatalog(true); return; }
        requestEpoch.incrementAndGet(); status.setText(getString(R.string.loading_mode, getString(modeLabel(selectedMode))));
        RttvApi.WORK.execute(() -> {
            try {
                RttvApi.Response catalogResponse = RttvApi.categories(selectedMode); RttvApi.Response itemResponse = RttvApi.items(selectedMode);
                if (itemResponse.status == 401) { runOnUiThread(this::loginExpired); return; }
                if (!catalogResponse.ok() || !itemResponse.ok()) throw new Exception("HTTP " + itemResponse.status);
                JSONArray rawItems = itemResponse.array(), rawGroups = catalogResponse.array();
                ArrayList<RttvItem> parsed = new ArrayList<>();
                // At most the first 10000 entries are parsed. Entries that RttvItem.from turns
                // into null are skipped.
                for (int i = 0, limit = Math.min(rawItems.length(), 10000); i < limit; i++) {
                    RttvItem item = RttvItem.from(selectedMode, rawItems.optJSONObject(i));
                    if (item != null) parsed.add(item);
                }
                runOnUiThread(() -> {
                    // The activity may have finished while the requests ran, so the result is
                    // dropped then.
                    if (isFinishing() || isDestroyed()) return;
                    caches.put(selectedMode, parsed); groups.put(selectedMode, rawGroups);
                    // Offer parental control once when an adult category shows up.
                    if (!RttvParental.enabled(this) && !getSharedPreferences("rttv_features", MODE_PRIVATE).getBoolean("adult_suggestion_done", false)) {
                        // The suggestion flag is written before the dialog opens, so cancelling
                        // does not bring the prompt back. The loop breaks at the first
                        // adult-looking category. Enabling parental control passes render as the
                        // callback, so hidden items disappear at once.
                        for (int i = 0; i < rawGroups.length(); i++) { JSONObject o = rawGroups.optJSONObject(i); if (o != null && RttvParental.adultName(o.optString("category_name"))) { getSharedPreferences("rttv_features", MODE_PRIVATE).edit().putBoolean("adult_suggestion_done", true).apply(); new AlertDialog.Builder(this).setTitle(R.string.parental_setting).setMessage(R.string.parental_explanation).setPositiveButton(R.string.parental_enable, (d, w) -> RttvParental.show(this, this::render)).setNegativeButton(R.string.cancel, null).show(); break; } }
                    }
                    // The cache is filled either way, but the screen and its count are updated only
                    // if the user is still on this mode.
                    if (mode.equals(selectedMode)) { render(); status.setText(getString(R.string.titles_count, parsed.size(), profile.label(this))); }
                });
            } catch (Exception error) {
                // A failure is reported only if the user is still on the mode that failed.
                runOnUiThread(() -> { if (mode.equals(selectedMode)) status.setText(R.string.catalog_failed); });
            }
        });
    }

    /**
     * Any value not listed, including "favorites", gets the home label. render never asks for a
     * favorites label, because favorites returns before the toolbar is built.
     */
    private int modeLabel(String value) { switch (value) { case "live": return R.string.live; case "series": return R.string.series; case "movies": return R.string.movies; default: return R.string.home; } }

    /**
     * Called when movie categories arrive. It rebuilds only the category controls, so the grid and
     * the batches already loaded are left alone. On TV, a new CategoryAdapter reads the fresh
     * groups. On mobile, the row is rebuilt inside the existing scroll view.
     */
    private void refreshCategoryRail() {
        if (!"movies".equals(mode)) return;
        if (profile.tv) {
            categoryArea.removeAllViews();
            renderCategories();
        } else if (mobileCategories != null) {
            mobileCategories.removeAllViews();
            LinearLayout row = Ui.horizontal(this);
            addCategoryButtons(row);
            mobileCategories.addView(row);
        }
    }

    /**
     * Choosing the current category does nothing. While parental control is on and locked, picking
     * a category whose name looks adult asks for the PIN first. On success it unlocks, retries the
     * choice (which now passes the check), and re-renders.
     */
    private void chooseCategory(final String next) {
        if (next.equals(category)) return;
        if (!parentalUnlocked && RttvParental.enabled(this)) {
            JSONArray cats = groups.get(mode);
            if (cats != null) for (int i = 0; i < cats.length(); i++) {
                JSONObject o = cats.optJSONObject(i);
                if (o != null && next.equals(o.optString("category_id")) && RttvParental.adultName(o.optString("category_name"))) {
                    RttvParental.askPin(this, () -> { parentalUnlocked = true; chooseCategory(next); render(); });
                    return;
                }
            }
        }
        // Clearing the pending scroll makes an explicit category choice start at the top.
        category = next; pendingMovieScroll = -1;
        if ("movies".equals(mode)) loadMoviesCatalog(false);
        else filterAndShow();
    }

    /**
     * Skips work when the current category finished loading and no refresh was asked for.
     * Otherwise it empties the cache and the grid and starts a new run. That run goes straight to
     * the movie list if categories are known, or through loadCategories first, whose callback then
     * requests the movies.
     */
    private void loadMoviesCatalog(boolean forceRefresh) {
        if (!"movies".equals(mode)) return;
        // The cache is reused only when this category finished loading and no refresh was asked
        // for. render() has already shown it and restored the saved scroll.
        if (!forceRefresh
                && moviesLoadedCategory.equals(category)
                && caches.containsKey("movies")) {
            return;
        }
        movieLoading = true;
        // Cleared so a partly filled cache is never treated as complete if this run fails or is
        // cancelled.
        moviesLoadedCategory = "";
        // A saved scroll is restored only for the unfiltered "all" list on a non-forced load,
        // because that is the list the saved index was taken from.
        if (pendingMovieScroll < 0
                && !forceRefresh
                && "all".equals(category)
                && position.containsKey("movies")) {
            pendingMovieScroll = position.get("movies");
        }
        // Asks the previous run to stop before its cache is dropped. Batches tagged with another
        // category are also ignored by onBatch.
        moviesLoader.cancel();
        caches.remove("movies");
        if (cardAdapter != null) {
            cardAdapter.setItems(Collections.emptyList());
            if (posters != null) posters.scrollToPosition(0);
        }
        status.setText(R.string.movies_loading);
        if (!groups.containsKey("movies")) {
            moviesLoader.loadCategories(moviesCallback);
        } else {
            moviesLoader.loadMovies(category, moviesCallback);
        }
    }

    /**
     * Loads favorites and history on RttvApi.WORK. A 401 opens login; any other failure is ignored
     * and keeps the previous data. A missing history becomes empty. A missing favorites object
     * leaves all three arrays unchanged, while a missing single array becomes empty. The screen is
     * redrawn only if home or favorites is showing.
     */
    private void fetchLibrary() {
        RttvApi.WORK.execute(() -> { try {
            RttvApi.Response response = RttvApi.library(); if (response.status == 401) { runOnUiThread(this::loginExpired); return; }
            JSONObject data = response.object(); JSONObject favorites = data.optJSONObject("favorites"); JSONObject watched = data.optJSONObject("history");
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                history = watched == null ? new JSONObject() : watched;
                if (favorites != null) { favoriteMovies = favorites.optJSONArray("movies") != null ? favorites.optJSONArray("movies") : new JSONArray(); favoriteLive = favorites.optJSONArray("live") != null ? favorites.optJSONArray("live") : new JSONArray(); favoriteSeries = favorites.optJSONArray("series") != null ? favorites.optJSONArray("series") : new JSONArray(); }
                if (mode.equals("home") || mode.equals("favorites")) render();
            });
        } catch (Exception ignored) { } });
    }

    /**
     * Replaces this screen with the login screen, unless the activity is already finishing, so
     * repeated 401 reports do not start login twice.
     */
    private void loginExpired() { if (isFinishing()) return; startActivity(new Intent(this, LoginActivity.class)); finish(); }

    /**
     * Catalog modes saved their scroll in setMode before mode changed. Home and favorites save
     * here because fetchLibrary re-renders them while the user stays on them. Clearing the view
     * references ensures later saves read only the new views.
     */
    private void render() {
        if (mode.equals("home") || mode.equals("favorites")) savePosition();
        content.removeAllViews(); categoryArea.removeAllViews(); posters = null; continueShelf = null; historyShelf = null; searchInput = null; mobileCategories = null;
        if (profile.tv) categoryArea.setVisibility(mode.equals("home") || mode.equals("favorites") ? View.GONE : View.VISIBLE);
        if (mode.equals("home")) { renderHome(); return; }
        if (mode.equals("favorites")) { renderFavorites(); return; }
        if (profile.tv) renderCategories();
        LinearLayout toolbar = Ui.horizontal(this);
        title = Ui.text(this, getString(modeLabel(mode)).toUpperCase(Locale.ROOT), profile.tv ? 18 : 19, true);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        // The TV button shows the current query as its label and opens askSearch.
        if (profile.tv) { searchButton = navButton("\u2315 " + (query.isEmpty() ? getString(R.string.search) : query), this::askSearch); toolbar.addView(searchButton, new LinearLayout.LayoutParams(Ui.dp(this, 220), Ui.dp(this, 45))); }
        else {
            searchInput = new EditText(this); searchInput.setSingleLine(true); searchInput.setTextSize(16); searchInput.setText(query); searchInput.setHint(R.string.search_hint); searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // Filters on every keystroke. setText runs before the listener is added, so filling in
            // the saved query does not trigger an extra filter pass.
            searchInput.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString(); filterAndShow();} public void afterTextChanged(Editable s){} });
            toolbar.addView(searchInput, new LinearLayout.LayoutParams(Ui.dp(this, 156), Ui.dp(this, 46)));
        }
        if ("live".equals(mode)) {
            // Hands the cached live channels and their categories to the guide through a static
            // setter before starting it. With no cached channels, only a toast appears.
            Button epg = navButton(getString(R.string.epg_button), () -> {
                ArrayList<RttvItem> live = caches.get("live");
                if (live == null || live.isEmpty()) {
                    Toast.makeText(
                            this,
                            R.string.epg_empty,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                RttvGuideActivity.setChannels(live, groups.get("live"));
                startActivity(new Intent(this, RttvGuideActivity.class));
            });
            toolbar.addView(
                    epg,
                    new LinearLayout.LayoutParams(
                            Ui.dp(this, profile.tv ? 140 : 100),
                            Ui.dp(this, 44)));
        }
        // Forces a reload of the current mode. For movies this goes through
        // loadMoviesCatalog(true), which ignores the completed cache.
        Button refresh = navButton("\u27F3", () -> loadCatalog(mode)); toolbar.addView(refresh, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 44)));
        content.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52)));
        if (!profile.tv) renderMobileCategories();
        // Card width is the usable width split across the columns minus the gap, never under 75.
        // For example, on mobile with widthDp 400 and 3 columns: (400 - 30) / 3 - 11 = 112. On TV
        // with widthDp 960 and 6 columns: 745 / 6 - 11 = 113.
        posters = new RecyclerView(this); int columns = profile.posterColumns(profile.tv); int gap = 11; int mobileCardW = Math.max(75, (profile.widthDp - (profile.tv ? 215 : 30)) / columns - gap); int cardH = UiMetrics.posterHeightDp(profile.tv, profile.heightDp, mobileCardW);
        cardAdapter = new PosterAdapter(this, profile.tv, false, mobileCardW, cardH, this::openDetail); posters.setLayoutManager(new GridLayoutManager(this, columns)); posters.setAdapter(cardAdapter); posters.setItemAnimator(null); posters.setClipChildren(true); posters.setClipToPadding(true); content.addView(posters, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // filterAndShow scrolls to the top, so the saved position must be applied after it.
        filterAndShow(); if (position.containsKey(mode)) posters.scrollToPosition(Math.max(0, position.get(mode)));
    }

    /**
     * The dialog opens prefilled with the cursor at the end. OK updates the query, the TV button
     * label and the grid; cancel keeps the old query.
     */
    private void askSearch() { EditText input = new EditText(this); input.setSingleLine(true); input.setText(query); input.setSelection(input.length()); input.setTextSize(21); new AlertDialog.Builder(this).setTitle(getString(R.string.search_mode, getString(modeLabel(mode)))).setView(input).setPositiveButton(R.string.search, (dialog, which) -> { query = input.getText().toString(); searchButton.setText("\u2315 " + (query.isEmpty() ? getString(R.string.search) : query)); filterAndShow(); }).setNegativeButton(R.string.cancel, null).show(); }

    /**
     * A new CategoryAdapter is built each time, and its entries are fixed when the adapter is
     * created.
     */
    private void renderCategories() {
        TextView label = Ui.text(this, getString(R.string.categories).toUpperCase(Locale.ROOT), 14, true); categoryArea.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 38))); categories = new RecyclerView(this); categories.setLayoutManager(new LinearLayoutManager(this)); categories.setClipChildren(true); categories.setClipToPadding(true); categories.setAdapter(new CategoryAdapter()); categoryArea.addView(categories, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    private void renderMobileCategories() { mobileCategories = new HorizontalScrollView(this); mobileCategories.setHorizontalScrollBarEnabled(false); LinearLayout row = Ui.horizontal(this); addCategoryButtons(row); mobileCategories.addView(row); content.addView(mobileCategories, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52))); }

    private void addCategoryButtons(LinearLayout row) { for (final String[] item : categoryValues()) { Button button = navButton(item[1], () -> chooseCategory(item[0])); row.addView(button, new LinearLayout.LayoutParams(profile.tv ? MATCH_PARENT : Ui.dp(this, 132), Ui.dp(this, 44))); } }

    /**
     * "all" always comes first. Only the first 300 category rows are read. A row is kept only if
     * its id is all digits and its name is non-empty: {"category_id":"12","category_name":"Drama"}
     * gives {"12","Drama"}, while id "x1" is skipped. While parental control is on and locked,
     * adult-looking names get a marker prefix.
     */
    private List<String[]> categoryValues() { ArrayList<String[]> values = new ArrayList<>(); values.add(new String[]{"all", getString(R.string.all)}); JSONArray rows = groups.get(mode); if (rows != null) for (int i = 0; i < Math.min(rows.length(), 300); i++) { JSONObject row = rows.optJSONObject(i); if (row == null) continue; String id = row.optString("category_id"), name = row.optString("category_name"); if (id.matches("[0-9]+") && !name.isEmpty()) values.add(new String[]{id, (RttvParental.enabled(this) && !parentalUnlocked && RttvParental.adultName(name) ? "\uD83D\uDD12 " : "") + name}); } return values; }

    /**
     * Its entries are taken once, so a rail built before categories arrive shows only "all" until
     * refreshCategoryRail or render builds a new adapter.
     */
    private final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.Holder> {
        private final List<String[]> entries = categoryValues();
        class Holder extends RecyclerView.ViewHolder { Button button; Holder(Button view) { super(view); button = view; } }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) { Button button = Ui.button(CatalogActivity.this, ""); button.setTextSize(13); button.setGravity(android.view.Gravity.CENTER_VERTICAL); button.setPadding(Ui.dp(CatalogActivity.this, 10), 0, Ui.dp(CatalogActivity.this, 8), 0); button.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, Ui.dp(CatalogActivity.this, 49))); button.setOnFocusChangeListener((v, focused) -> RttvFocusRing.onFocusChanged(v, focused)); return new Holder(button); }
        /**
         * The highlight reflects category at bind time. The click goes through chooseCategory, so
         * the parental check applies here too.
         */
        @Override public void onBindViewHolder(Holder holder, int position) { String[] item = entries.get(position); holder.button.setText(item[1]); boolean active = item[0].equals(category); holder.button.setBackground(Ui.background(active ? 0xFF214965 : Ui.PANEL_ALT, Ui.dp(CatalogActivity.this, 8), active ? 0xFF00DFFF : 0xFF35516D)); holder.button.setSelected(active); holder.button.setOnClickListener(view -> chooseCategory(item[0])); }
        @Override public int getItemCount() { return entries.size(); }
    }

    /**
     * Rebuilds the grid from the full cache of the current mode. An item is kept if it is not
     * hidden, its category matches (unless it is "all" or the mode is movies, whose cache holds
     * only one category), and its title contains the trimmed, lowercased query. Does nothing until
     * render has created a grid.
     */
    private void filterAndShow() {
        if (cardAdapter == null) return;
        ArrayList<RttvItem> filtered = new ArrayList<>(); ArrayList<RttvItem> rows = caches.get(mode);
        if (rows != null) { String needle = query.toLowerCase(Locale.ROOT).trim(); for (RttvItem item : rows) if (!shouldHide(item) && ("movies".equals(mode) || category.equals("all") || category.equals(item.category)) && (needle.isEmpty() || item.title.toLowerCase(Locale.ROOT).contains(needle))) filtered.add(item); }
        cardAdapter.setItems(filtered);
        if (posters != null) posters.scrollToPosition(0);
    }


    /**
     * Collects favorites in the order live, movies, then series, each parsed with its section as
     * type and filtered by shouldHide. The grid is built by addGridTo, which sets posters, so
     * savePosition records it under "favorites".
     */
    private void renderFavorites() {
        TextView titleLabel = Ui.text(this, getString(R.string.favorites).toUpperCase(Locale.ROOT), 21, true);
        content.addView(titleLabel); ArrayList<RttvItem> favorites = new ArrayList<>();
        String[] sections = {"live", "movies", "series"};
        for (int s = 0; s < sections.length; s++) { String section = sections[s]; JSONArray rows = section.equals("live") ? favoriteLive : section.equals("movies") ? favoriteMovies : favoriteSeries; for (int i = 0; i < rows.length(); i++) { RttvItem item = RttvItem.from(section, rows.optJSONObject(i)); if (item != null && !shouldHide(item)) favorites.add(item); } }
        addGridTo(content, favorites);
    }

    /**
     * Shows two shelves: in-progress titles from historyItems(false) and the full history from
     * historyItems(true). Each uses its own position key.
     */
    private void renderHome() {
        TextView continueLabel = Ui.text(this, getString(R.string.continue_watching).toUpperCase(Locale.ROOT), 19, true); content.addView(continueLabel, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 36))); continueShelf = addShelf(content, historyItems(false), "home:continue");
        TextView historyLabel = Ui.text(this, getString(R.string.history).toUpperCase(Locale.ROOT), 19, true); content.addView(historyLabel, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 36))); historyShelf = addShelf(content, historyItems(true), "home:history");
    }

    private ArrayList<RttvItem> historyItems(boolean includeFinished) {
        ArrayList<JSONObject> rows = new ArrayList<>(); Iterator<String> keys = history.keys();
        // "Continue" drops completed entries and those with position not above 10. A missing
        // position reads as NaN, fails the test, and is dropped too. So an entry at 5.0 appears
        // only on the history shelf.
        while (keys.hasNext()) { JSONObject row = history.optJSONObject(keys.next()); if (row == null) continue; if (!includeFinished && (row.optBoolean("completed") || !(row.optDouble("position") > 10.0))) continue; rows.add(row); }
        // Newest updated_at first. Entries missing the field count as 0 and sort last.
        rows.sort((a,b)-> Long.compare(b.optLong("updated_at"), a.optLong("updated_at"))); ArrayList<RttvItem> result = new ArrayList<>();
        // Copies each history row into a JSON object under the stream_id, series_id, name,
        // stream_icon and container_extension keys, with mp4 as the default extension. Any type
        // other than "series" is parsed as movies. The cap of 40 counts only items that pass
        // shouldHide. The original row is attached as viewingProgress.
        for (JSONObject row : rows) { if (result.size() >= 40) break; JSONObject fake = new JSONObject(); try { fake.put("stream_id", row.optString("id")); fake.put("series_id", row.optString("series_id")); fake.put("name", row.optString("title")); fake.put("stream_icon", row.optString("poster")); fake.put("container_extension", row.optString("ext", "mp4")); } catch (Exception ignored) { } String type = row.optString("type", "movie"); RttvItem item = RttvItem.from(type.equals("series") ? "series" : "movies", fake); if (item != null && !shouldHide(item)) { item.viewingProgress = row; result.add(item); } }
        return result;
    }

    private RecyclerView addShelf(LinearLayout parent, List<RttvItem> items, String positionKey) {
        // An empty list gets a message view and returns null, so the shelf field stays null and
        // savePosition skips it.
        if (items.isEmpty()) { TextView empty = Ui.text(this, getString(R.string.history_empty), 13, false); empty.setTextColor(Ui.MUTED); parent.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); return null; }
        // Sizes follow screen height. On TV with heightDp 540: available 372, cardH 186, posterH
        // 111, cardW (int) 102.12 + 28 = 130. On mobile with heightDp 800: available 570, cardH
        // 220, posterH 147, cardW (int) 108.78 + 18 = 126.
        RecyclerView shelf = new RecyclerView(this); shelf.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)); int availablePosterHeight = Math.max(300, profile.heightDp - (profile.tv ? 168 : 230)); int cardH = profile.tv ? Math.max(126, Math.min(340, availablePosterHeight / 2)) : Math.max(155, Math.min(220, availablePosterHeight / 2));
        int posterH = profile.tv ? Math.max(84, cardH - 75) : Math.max(80, cardH - 73);
        int cardW = profile.tv ? Math.max(120, Math.min(200, (int) (posterH * 0.92f) + 28)) : Math.max(105, Math.min(148, (int) (posterH * 0.74f) + 18));
        PosterAdapter adapter = new PosterAdapter(this, profile.tv, true, cardW, posterH, this::openDetail); shelf.setAdapter(adapter); adapter.setItems(items); shelf.setItemAnimator(null); shelf.setClipChildren(true); shelf.setClipToPadding(true); LinearLayout.LayoutParams shelfLp = profile.tv ? new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1) : new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, cardH)); shelfLp.bottomMargin = Ui.dp(this, profile.tv ? 4 : 7); parent.addView(shelf, shelfLp); if (position.containsKey(positionKey)) shelf.scrollToPosition(Math.max(0, position.get(positionKey))); return shelf;
    }

    private void addGridTo(LinearLayout parent, List<RttvItem> items) {
        // Uses fixed 150 by 220 cards and posterColumns(false) on every device. It is stored in
        // posters so savePosition sees it.
        RecyclerView grid = new RecyclerView(this); posters = grid; grid.setLayoutManager(new GridLayoutManager(this, profile.posterColumns(false))); PosterAdapter adapter = new PosterAdapter(this, profile.tv, false, 150, 220, this::openDetail); grid.setAdapter(adapter); adapter.setItems(items); grid.setClipChildren(true); grid.setClipToPadding(true); parent.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * Item type "movie" looks in the "movies" groups; other types use their own name. Returns ""
     * when the categories are not loaded yet or the id is not found, so parental checks then see
     * only the title.
     */
    private String categoryLabel(RttvItem item) { JSONArray rows = groups.get(item.type.equals("movie") ? "movies" : item.type); if (rows != null) for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row != null && item.category.equals(row.optString("category_id"))) return row.optString("category_name"); } return ""; }
    /**
     * Nothing is hidden once the PIN has been entered in this activity instance.
     */
    private boolean shouldHide(RttvItem item) { return !parentalUnlocked && RttvParental.blocked(this, item.title, categoryLabel(item)); }
    /**
     * A blocked item asks for the PIN. On success it unlocks, re-renders so hidden items reappear,
     * then opens the item.
     */
    private void openDetail(final RttvItem item) { if (shouldHide(item)) { RttvParental.askPin(this, () -> { parentalUnlocked = true; render(); openDetailAllowed(item); }); return; } openDetailAllowed(item); }
    private void openDetailAllowed(RttvItem item) {
        // Saves scroll before leaving, so returning lands in the same place. series_id is the
        // item's own id for series and empty otherwise.
        savePosition(); Intent intent = new Intent(this, DetailActivity.class); intent.putExtra("kind", item.type); intent.putExtra("id", item.id); intent.putExtra("title", item.title); intent.putExtra("poster", item.poster); intent.putExtra("category_label", categoryLabel(item)); intent.putExtra("ext", item.ext); intent.putExtra("series_id", item.type.equals("series") ? item.id : ""); startActivity(intent);
    }

    /**
     * Click handling is by index. Items 0 to 5 are the fixed base entries. Autoplay is at
     * baseItems.length and contact one after that. On mobile, mirror follows. The extra-features
     * and diagnostics entries come after all of these, so inserting an item anywhere shifts every
     * later branch. Closing extra settings relocks parental control, re-renders, and reopens this
     * menu.
     */
    private void showSettings() { String[] baseItems={getString(R.string.device_info),getString(R.string.location_share),getString(R.string.language),getString(R.string.play_updates),getString(R.string.refresh),getString(R.string.logout)}; ArrayList<String> listItems=new ArrayList<>(Arrays.asList(baseItems)); listItems.add(RttvSeriesAutoplay.settingLabel(this)); listItems.add(getString(R.string.contact_title)); if(!profile.tv) listItems.add(getString(R.string.mirror_title)); DialogInterface.OnClickListener click=(dialog,which)->{ if(which==baseItems.length){RttvSeriesAutoplay.showSetting(this); return;} if(which==baseItems.length+1){RttvContact.show(this); return;} if(!profile.tv&&which==baseItems.length+2){RttvMirror.show(this); return;} if(which==0) new AlertDialog.Builder(this).setTitle("StreamBox Native").setMessage(profile.label(this)+"\n0.16.9-audit-candidate-debug\nMedia3 1.11.1").setPositiveButton(android.R.string.ok,null).show(); else if(which==1) TelemetryClient.showPreference(this); else if(which==2) RttvLocaleController.showPicker(this); else if(which==3) new AlertDialog.Builder(this).setMessage(R.string.play_update_managed).setPositiveButton(android.R.string.ok,null).show(); else if(which==4){ if(mode.equals("home")||mode.equals("favorites")) fetchLibrary(); else loadCatalog(mode); } else if(which==5) new AlertDialog.Builder(this).setTitle(R.string.logout_confirm).setMessage(R.string.logout_body).setPositiveButton(R.string.logout,(d,w)->logout()).setNegativeButton(R.string.cancel,null).show(); }; String[] menuItems=listItems.toArray(new String[0]); String[] extended=Arrays.copyOf(menuItems,menuItems.length+2); extended[menuItems.length]=getString(R.string.extra_features); extended[menuItems.length+1]=getString(R.string.telemetry_diag_title); DialogInterface.OnClickListener extendedClick=(dialog,which)->{ if(which==menuItems.length){RttvExtraSettings.show(this,()->{parentalUnlocked=false; render(); showSettings();}); return;} if(which==menuItems.length+1){new AlertDialog.Builder(this).setTitle(R.string.telemetry_diag_title).setMessage(TelemetryClient.diagnostics(this)).setPositiveButton(android.R.string.ok,null).show(); return;} click.onClick(dialog,which); }; if(RttvExtraSettings.accessible(this)) RttvExtraSettings.showAccessibleSettings(this,extended,extendedClick); else new AlertDialog.Builder(this).setTitle(getString(R.string.settings)).setItems(extended,extendedClick).setNegativeButton(R.string.close,null).show(); }

    /**
     * The server logout is best effort and its failure is ignored. Login opens only after the
     * cookie removal callback has run and the store has been flushed.
     */
    private void logout() { RttvApi.WORK.execute(() -> { try { RttvApi.get("https://streamhub.example/apps/tv/logout.php"); } catch (Exception ignored) { } runOnUiThread(() -> CookieManager.getInstance().removeAllCookies(done -> { CookieManager.getInstance().flush(); startActivity(new Intent(this, LoginActivity.class)); finish(); })); }); }

    /**
     * Back from any other mode returns to home. On home it asks for confirmation, then
     * finishAffinity closes this task's activities.
     */
    @Override
    public void onBackPressed() {
        if (!"home".equals(mode)) {
            setMode("home");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_app_title)
                .setMessage(R.string.exit_app_message)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .setPositiveButton(
                        R.string.exit_app,
                        (dialog, which) -> finishAffinity())
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // After the platform handles the result, the request code is passed to TelemetryClient,
        // which owns the permission requests.
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
        TelemetryClient.onPermissionResult(
                this,
                requestCode);
    }

    /**
     * A null state does nothing. The footer label is updated on every call. An expired state shows
     * the expiry dialog, with logout as its action, only once. A warning is shown once per
     * instance and never after the expired dialog.
     */
    private void checkSubscriptionStatus() {
        RttvSubscriptionUI.load(this, state -> {
            if (state == null) return;
            if (expiryFooter != null) {
                expiryFooter.setText(state.expiryLabel(this));
            }
            if (state.expired && !expiryBlocking) {
                expiryBlocking = true;
                RttvSubscriptionUI.showExpired(this, this::logout);
            } else if (state.warning
                    && !expiryNoticeShown
                    && !expiryBlocking) {
                expiryNoticeShown = true;
                RttvSubscriptionUI.showWarning(this, state);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first beat runs right away and then repeats. onPause removes it, so repeated resumes
        // never stack several loops.
        heartbeatHandler.post(heartbeatTask);
        TelemetryClient.refreshIfAuthorized(this);
        // Refreshing the library here updates history and favorites after returning from a detail
        // or player screen.
        if (mode.equals("home") || mode.equals("favorites")) fetchLibrary();
        checkSubscriptionStatus();
    }

    @Override
    protected void onPause() {
        // The heartbeat stops before positions are saved, and it stays stopped while the screen is
        // not in the foreground.
        heartbeatHandler.removeCallbacks(heartbeatTask);
        savePosition();
        super.onPause();
    }

    /**
     * The keys must match those read in onCreate. Only the current mode's catalog scroll is saved,
     * as catalogScroll.
     */
    @Override protected void onSaveInstanceState(Bundle out) { savePosition(); out.putString("mode", mode); out.putString("category", category); out.putString("query", query); out.putInt("catalogScroll", position.containsKey(mode) ? position.get(mode) : 0); out.putInt("homeContinue", position.containsKey("home:continue") ? position.get("home:continue") : 0); out.putInt("homeHistory", position.containsKey("home:history") ? position.get("home:history") : 0); super.onSaveInstanceState(out); }
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Reports the current mode every 60 seconds while the activity is resumed, rescheduling itself
     * on the main-thread handler.
     */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            TelemetryClient.beat(CatalogActivity.this, mode, false, null);
            heartbeatHandler.postDelayed(this, 60_000L);
        }
    };
}
