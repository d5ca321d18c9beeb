/*
 * Plays one live channel, movie or series episode full screen with ExoPlayer, identified by the
 * launching intent's extras. onCreate validates the extras and builds the views, then reads saved
 * history on a worker thread to find a resume point and always hands off to startPlayer on the UI
 * thread. While it plays, a repeating 30-second task saves progress and sends a heartbeat, and
 * pause, end and destroy also save or clean up. When a series episode ends, the next one opens
 * after five seconds.
 */
package tv.lannerex.nativepilot;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PlayerActivity extends Activity {
    /**
     * Raw intent extras. onCreate checks only kind and id, and replaces ext when it is missing or
     * malformed. The rest may be null and go into the progress record as they are.
     */
    private String kind, id, ext, title, poster, seriesId, seriesTitle, season, episode, episodeTitle;
    /**
     * resumeMs is written on the worker thread in onCreate and read later in startPlayer on the UI
     * thread. completed turns true only at STATE_ENDED and forces the saved record to count as
     * finished.
     */
    private long resumeMs; private boolean completed, savedOnce;
    private ExoPlayer player; private PlayerView view; private TextView status; private FrameLayout root;
    /**
     * True from the moment enterPip asks for picture-in-picture until the mode change arrives or
     * the request fails, so the onPause that fires during the transition leaves playback running.
     */
    private boolean pendingPip = false;
    private Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 30000 ms from its first post in startPlayer until onDestroy clears the
     * timer handler. Each run saves progress and reports whether playback is active.
     */
    private final Runnable progressTask = new Runnable() {
        @Override public void run() { saveProgress(); TelemetryClient.beat(PlayerActivity.this, kind, player != null && player.isPlaying(), title); timer.postDelayed(this, 30000); }
    };

    // Autoplay: after an episode ends, open the next one after a short delay.
    private final Handler autoplayHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only while an autoplay jump is queued; onPause removes it, onResume posts it again, and
     * onDestroy clears the handler.
     */
    private Runnable autoplayRunnable = null;
    /**
     * Guards scheduleAutoplayNext so repeated STATE_ENDED callbacks queue at most one jump. It is
     * never reset, so each activity instance autoplays once.
     */
    private boolean autoplayQueued = false;

    /**
     * Needs API 26 or higher, tv false and the "pip_enabled" feature flag.
     */
    private boolean pipEnabled() { return !DeviceProfile.from(this).tv && getSharedPreferences("rttv_features", MODE_PRIVATE).getBoolean("pip_enabled", false) && Build.VERSION.SDK_INT >= 26; }
    /**
     * pendingPip is set before the request because the system may pause the activity during the
     * transition. It is cleared when enterPictureInPictureMode returns false or throws, so a later
     * onPause pauses the player normally. The window is always requested at 16:9, whatever the
     * video's shape.
     */
    private void enterPip() { if (!pipEnabled() || player == null || Build.VERSION.SDK_INT < 26) return; try { pendingPip = true; Rational ratio = new Rational(16, 9); PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio(ratio).build(); if (!enterPictureInPictureMode(params)) pendingPip = false; } catch (Exception ignored) { pendingPip = false; } }

    /**
     * Resources resolved later in this activity come from the context returned by
     * RttvLocaleController.wrap.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(RttvLocaleController.wrap(base)); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Intent in = getIntent(); kind = in.getStringExtra("kind"); id = in.getStringExtra("id"); ext = in.getStringExtra("ext");
        title = in.getStringExtra("title"); poster = in.getStringExtra("poster"); seriesId = in.getStringExtra("series_id");
        season = in.getStringExtra("season"); episode = in.getStringExtra("episode"); episodeTitle = in.getStringExtra("episode_title"); seriesTitle = in.getStringExtra("series_title");
        // Rejects unknown kinds and ids that are not 1 to 15 digits before any view or player
        // exists; the return is needed because finish() does not stop onCreate. Example: id "12a"
        // or kind "radio" ends here.
        if (kind == null || id == null || !kind.matches("live|movie|series") || !id.matches("[0-9]{1,15}")) { finish(); return; }
        // Accepts 2 to 8 letters or digits. Otherwise live falls back to m3u8 and movie or series
        // to mp4, so a movie with no ext becomes mp4.
        if (ext == null || !ext.matches("[A-Za-z0-9]{2,8}")) ext = kind.equals("live") ? "m3u8" : "mp4";
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
        inflateSurface();
        // The finally block starts the player whether the history lookup succeeds, throws or is
        // skipped for live, so a failed request only loses the resume point.
        RttvApi.WORK.execute(() -> {
            try {
                if (!kind.equals("live")) {
                    RttvApi.Response response = RttvApi.library(); JSONObject history = response.object().optJSONObject("history");
                    JSONObject item = history == null ? null : history.optJSONObject(progressKey());
                    // The history position is in seconds and may be fractional: 42.5 becomes 42500
                    // ms. Finished or missing entries leave resumeMs at 0, and negative positions
                    // are clamped to 0.
                    if (item != null && !item.optBoolean("completed")) resumeMs = Math.max(0, Math.round(item.optDouble("position", 0) * 1000));
                }
            } catch (Exception ignored) {} finally { runOnUiThread(this::startPlayer); }
        });
    }

    /**
     * Runs from STATE_ENDED. It does nothing outside series, when autoplay is off, when a jump is
     * already queued, or when RttvSeriesAutoplay returns no next intent.
     */
    private void scheduleAutoplayNext() {
        if (autoplayQueued || !"series".equals(kind) || !RttvSeriesAutoplay.enabled(this)) return;
        final Intent next = RttvSeriesAutoplay.nextIntent(this, getIntent());
        if (next == null) return;
        autoplayQueued = true;
        if (status != null) { status.setText(R.string.rttv_v163_next_episode); status.setVisibility(View.VISIBLE); }
        // Checked again at run time because the activity may close during the five-second wait.
        // Finishing after startActivity replaces this player instead of stacking a second one.
        autoplayRunnable = () -> {
            if (isFinishing() || isDestroyed()) return;
            startActivity(next);
            finish();
        };
        autoplayHandler.postDelayed(autoplayRunnable, 5000L);
    }

    /**
     * Also called from toggleSurface after root is emptied, so it must recreate both the player
     * view and the status label, and refresh the status field the player listener writes to.
     */
    private void inflateSurface() {
        String mode = getPreferences(MODE_PRIVATE).getString("surface", "surface_view");
        view = (PlayerView) getLayoutInflater().inflate(mode.equals("texture_view") ? R.layout.player_texture : R.layout.player_surface, root, false);
        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); view.setUseController(true); view.setControllerShowTimeoutMs(3500); view.setControllerHideOnTouch(true); view.setControllerAutoShow(true);
        // The long press on root is the touch route into the options dialog; onKeyDown gives the
        // remote-control route.
        root.setLongClickable(true); root.setOnLongClickListener(v -> { showPlaybackOptions(); return true; });
        status = Ui.text(this, getString(R.string.player_preparing), 14, false); status.setTextColor(0xfff2f2f2); status.setBackground(Ui.background(0xcc0e1c2d, Ui.dp(this, 8), 0)); status.setPadding(Ui.dp(this,12), Ui.dp(this,8), Ui.dp(this,12), Ui.dp(this,8));
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL); labelParams.topMargin = Ui.dp(this, 14); root.addView(status, labelParams);
    }

    private void showPlaybackOptions() {
        boolean texture = getPreferences(MODE_PRIVATE).getString("surface", "surface_view").equals("texture_view");
        boolean mobile = !DeviceProfile.from(this).tv;
        // Mobile lists surface, diagnostics, mirror, picture-in-picture and back; TV lists
        // surface, diagnostics and back. The handler relies on these positions, so index 2 means
        // mirror only on mobile.
        String[] options = mobile ? new String[]{getString(R.string.player_options_surface, texture ? "TextureView" : "SurfaceView"), getString(R.string.player_diagnostics), getString(R.string.mirror_title), getString(R.string.pip_enter), getString(R.string.back)} : new String[]{getString(R.string.player_options_surface, texture ? "TextureView" : "SurfaceView"), getString(R.string.player_diagnostics), getString(R.string.back)};
        new AlertDialog.Builder(this).setTitle(R.string.player_options).setItems(options, (dialog, choice) -> {
            // Any index not matched, which is the back entry on either list, finishes the
            // activity.
            if (choice == 0) toggleSurface(); else if (choice == 1) showDiagnostics(); else if (mobile && choice == 2) RttvMirror.show(this);
            else if (mobile && choice == 3) { if (!pipEnabled()) new AlertDialog.Builder(this).setMessage(R.string.pip_enable_first).setPositiveButton(android.R.string.ok, null).show(); else enterPip(); } else finish();
        }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) { showPlaybackOptions(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Switches between SurfaceView and TextureView without rebuilding the player. It records
     * position and play state, flips the stored preference, recreates the views, then reattaches
     * the same player and restores both.
     */
    private void toggleSurface() {
        long pos = player == null ? 0 : player.getCurrentPosition(); boolean play = player != null && player.isPlaying();
        String current = getPreferences(MODE_PRIVATE).getString("surface", "surface_view"); String next = current.equals("surface_view") ? "texture_view" : "surface_view"; getPreferences(MODE_PRIVATE).edit().putString("surface", next).apply();
        // Pausing first stops playback while no surface is attached. removeAllViews also drops the
        // status label, which inflateSurface adds back.
        if (player != null) player.setPlayWhenReady(false); if (view != null) { view.setPlayer(null); root.removeAllViews(); } inflateSurface();
        if (player != null) { view.setPlayer(player); player.seekTo(pos); player.setPlayWhenReady(play); }
    }

    private void startPlayer() {
        // The activity may have closed while history was loading.
        if (isFinishing() || isDestroyed()) return;
        // If no URL can be built, only the label is updated and player stays null, so later null
        // checks turn player actions into no-ops.
        String url; try { url = AppConfig.contentUrl(kind, id, ext); } catch (Exception invalid) { status.setText(R.string.player_invalid); return; }
        try {
            // Every media request carries the WebView's cookies for the site and a fixed Referer,
            // so streams are fetched with the same session as the web pages.
            Map<String, String> headers = new HashMap<>(); String cookie = CookieManager.getInstance().getCookie("https://streamhub.example/apps/tv/"); if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie); headers.put("Referer", "https://streamhub.example/apps/tv/app.php");
            // Connect timeout is 10 s and read timeout 18 s. Redirects between http and https are
            // not followed.
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent("RTTVNativePilot/0.16").setConnectTimeoutMs(10000).setReadTimeoutMs(18000).setAllowCrossProtocolRedirects(false).setDefaultRequestProperties(headers);
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
            player = new ExoPlayer.Builder(this, renderers).setMediaSourceFactory(new DefaultMediaSourceFactory(http)).build(); view.setPlayer(player); view.setUseController(true);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_BUFFERING) { status.setText(R.string.player_buffering); status.setVisibility(View.VISIBLE); }
                    if (state == Player.STATE_READY) { status.setVisibility(View.GONE); view.hideController(); }
                    if (state == Player.STATE_ENDED) { completed = true; saveProgress(); status.setText(R.string.player_done); status.setVisibility(View.VISIBLE); view.showController(); scheduleAutoplayNext(); }
                }
                @Override public void onVideoSizeChanged(VideoSize size) { }
                // Walks the cause chain to the first HTTP response-code error. Example: a 403
                // shows the HTTP 403 text and reports the code name plus " http=403"; errors
                // without a response code show only the code name.
                @Override public void onPlayerError(PlaybackException error) { String code = error.getErrorCodeName(); int httpCode = 0; Throwable cause = error; while (cause != null) { if (cause instanceof HttpDataSource.InvalidResponseCodeException) { httpCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode; break; } cause = cause.getCause(); } String shown = httpCode > 0 ? "HTTP " + httpCode + " · verifique stream/provedor" : code; status.setText(getString(R.string.player_error, shown)); status.setVisibility(View.VISIBLE); TelemetryClient.error(PlayerActivity.this, kind, id, title, code + (httpCode > 0 ? " http=" + httpCode : "")); } });
            // m3u8 and ts get explicit MIME types; other extensions are left for ExoPlayer to
            // infer from the URI.
            MediaItem.Builder media = new MediaItem.Builder().setUri(url); if ("m3u8".equalsIgnoreCase(ext)) media.setMimeType(MimeTypes.APPLICATION_M3U8); else if ("ts".equalsIgnoreCase(ext)) media.setMimeType(MimeTypes.VIDEO_MP2T);
            // A resume point is applied only past 10 seconds: 8000 ms starts from the beginning,
            // while 42500 ms seeks.
            player.setMediaItem(media.build()); player.prepare(); if (resumeMs > 10000) player.seekTo(resumeMs); player.play(); timer.postDelayed(progressTask, 30000); TelemetryClient.play(this, kind, id, title);
        } catch (Exception ignored) { status.setText(R.string.player_init_failed); }
    }

    private void showDiagnostics() {
        if (player == null) return;
        Format video = player.getVideoFormat();
        // A present track is shown as width×height · MIME type · codecs. Playback state below is
        // the raw Player state integer.
        String format = video == null ? getString(R.string.no_video_track) : video.width + "×" + video.height + " · " + video.sampleMimeType + " · " + video.codecs;
        String message = getString(R.string.surface_mode, getPreferences(MODE_PRIVATE).getString("surface", "surface_view")) + "\n" + getString(R.string.video_label) + ": " + format + "\n" + getString(R.string.state_label) + ": " + player.getPlaybackState() + "\n" + getString(R.string.playing_label) + ": " + getString(player.isPlaying() ? R.string.yes : R.string.no) + "\n" + getString(R.string.position_label) + ": " + (player.getCurrentPosition() / 1000) + "s";
        new AlertDialog.Builder(this).setTitle(R.string.player_diagnostics).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * The same key finds the history entry in onCreate and labels the saved record. Null parts
     * become "null" through string concatenation, and live gets an empty key but is never saved.
     */
    private String progressKey() { if (kind.equals("movie")) return "movie:" + id; if (kind.equals("series")) return "series:" + seriesId + ":" + season + ":" + episode; return ""; }
    private void saveProgress() {
        // Skips unknown or non-positive durations and positions under 3 s, so opening and leaving
        // at once leaves history untouched. Times are sent in seconds. An item counts as completed
        // within the last 20 s, e.g. 1785000 of 1800000 ms. The upload runs on the worker thread
        // and failures are dropped.
        if (kind.equals("live") || player == null) return; long duration = player.getDuration(); long position = player.getCurrentPosition(); if (duration <= 0 || duration == androidx.media3.common.C.TIME_UNSET || position < 3000) return; JSONObject body = new JSONObject(); try { body.put("key", progressKey()).put("type", kind).put("id", id).put("title", title).put("poster", poster).put("position", position/1000.0).put("duration", duration/1000.0).put("completed", completed || position >= duration - 20000).put("ext", ext).put("series_id", seriesId).put("series_title", seriesTitle).put("season", season).put("episode", episode).put("episode_title", episodeTitle); } catch (Exception ignored) {} RttvApi.WORK.execute(() -> { try { RttvApi.progress(body); } catch (Exception ignored) {} });
    }

    /**
     * Leaving with home or the app switcher enters picture-in-picture when the feature is allowed.
     */
    @Override protected void onUserLeaveHint() { super.onUserLeaveHint(); if (pipEnabled()) enterPip(); }
    /**
     * Controls and the status label are hidden in the small window, and the controls come back
     * when it closes.
     */
    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration cfg) { super.onPictureInPictureModeChanged(inPip, cfg); pendingPip = false; if (view != null) { view.setUseController(!inPip); if (inPip) view.hideController(); } if (status != null && inPip) status.setVisibility(View.GONE); }
    /**
     * Removes the autoplay callback so it cannot fire while paused. The player keeps playing only
     * while in or entering picture-in-picture.
     */
    @Override protected void onPause() { if (autoplayRunnable != null) autoplayHandler.removeCallbacks(autoplayRunnable); saveProgress(); if (player != null && !isInPictureInPictureMode() && !pendingPip) player.pause(); super.onPause(); }
    /**
     * Posting again restarts the full five-second wait instead of resuming the time left.
     */
    @Override protected void onResume() { super.onResume(); if (autoplayRunnable != null) autoplayHandler.postDelayed(autoplayRunnable, 5000L); }
    /**
     * Both handlers are cleared first so no autoplay jump or progress save runs against a released
     * player.
     */
    @Override protected void onDestroy() { autoplayHandler.removeCallbacksAndMessages(null); timer.removeCallbacksAndMessages(null); if (player != null) { view.setPlayer(null); player.release(); player = null; } super.onDestroy(); }
}
