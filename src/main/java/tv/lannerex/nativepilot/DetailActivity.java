/*
 * Shows the detail screen for one live channel, movie or series named by intent extras, building
 * its whole view tree in code. onCreate checks the extras and lays out the header, hero area and
 * action buttons. Live items then get an ExoPlayer preview and a programme-guide fetch; other
 * kinds go to fetchDetails. Network work is handed to RttvApi.WORK and results come back through
 * runOnUiThread, where most callbacks check that the activity is still alive before touching
 * views. Series details flow through renderSeasons, selectSeason and renderEpisodes, which read
 * the seriesHistory refreshed in onResume.
 */
package tv.lannerex.nativepilot;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DetailActivity extends Activity {
    /**
     * After onCreate's check this is exactly "live", "movie" or "series". It picks the layout
     * branches, the favourite group and the player kind.
     */
    private String kind;
    private String id;
    private String name;
    private String poster;
    /**
     * Container extension for the stream URL. onCreate replaces a missing or malformed value with
     * a default for the kind.
     */
    private String ext;
    /**
     * Taken from the extras and only passed on to the player by the Watch button. Episode rows
     * pass this screen's id instead.
     */
    private String seriesId;
    private LinearLayout root;
    private LinearLayout content;
    private LinearLayout episodeArea;
    private TextView status;
    private TextView metadata;
    private Button favoriteButton;
    private boolean isTv;
    /**
     * Stays null until fetchDetails succeeds. startPlayer needs it to build a series autoplay
     * queue, so an episode tapped before details load gets no queue.
     */
    private JSONObject details = null;
    /**
     * Watch history keyed like "series:<id>:<season>:<episode>". It stays empty until
     * fetchSeriesProgress succeeds, so every episode first shows as not started.
     */
    private JSONObject seriesHistory = new JSONObject();
    /**
     * Maps a season key to its button. renderSeasons clears and refills it, and selectSeason
     * repaints every entry to show the selection.
     */
    private final Map<String, Button> seasonButtons = new HashMap<>();
    /**
     * Remembers the selected season across re-renders. renderSeasons reuses it when the key still
     * exists, and fetchSeriesProgress redraws only when it is non-empty.
     */
    private String activeSeason = "";
    private JSONArray activeEpisodes = null;
    /**
     * favoriteKnown becomes true only after a library read succeeds. favoriteBusy is true while a
     * toggle request runs. updateFavoriteButton enables the button only when the state is known
     * and not busy.
     */
    private boolean favoriteKnown = false;
    private boolean favoriteSelected = false;
    private boolean favoriteBusy = false;
    // Preview — chỉ dùng cho LIVE stream trên màn chi tiết.
    private ExoPlayer livePreview;
    private PlayerView liveView;


    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so every getString call on this screen goes through the context
        // returned by RttvLocaleController.wrap.
        super.attachBaseContext(RttvLocaleController.wrap(base));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        kind = in.getStringExtra("kind");
        id = in.getStringExtra("id");
        name = in.getStringExtra("title");
        poster = in.getStringExtra("poster");
        ext = in.getStringExtra("ext");
        seriesId = in.getStringExtra("series_id");
        // Examples: id "12345" with kind "movie" passes. An id of "12a", an id of sixteen digits,
        // or kind "radio" makes the screen finish at once with nothing shown.
        if (kind == null || id == null || !id.matches("[0-9]{1,15}")
                || !kind.matches("live|movie|series")) { finish(); return; }
        // A missing extension, or one like "m3u8?x" that fails the 2–8 alphanumeric pattern,
        // becomes "m3u8" for live and "mp4" for movies and series.
        if (ext == null || !ext.matches("[A-Za-z0-9]{2,8}")) ext = kind.equals("live") ? "m3u8" : "mp4";
        DeviceProfile device = DeviceProfile.from(this);
        isTv = device.tv;
        // Immersive full-screen flags are set only on TV. These flags are deprecated, which is why
        // onCreate suppresses deprecation warnings.
        if (isTv) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        root = Ui.vertical(this);
        if (!isTv) RttvMobileInsets.apply(this, root, 0, 0, 0, 0);
        setContentView(root);

        LinearLayout header = Ui.horizontal(this);
        Button back = Ui.button(this, "‹ " + getString(R.string.back)); back.setOnClickListener(v->finish()); header.addView(back);
        TextView title = Ui.text(this, "RTTV · " + getString(R.string.details), isTv ? 19 : 17, true); title.setTextColor(Ui.ACCENT);
        LinearLayout.LayoutParams headerTitle = new LinearLayout.LayoutParams(0, Ui.dp(this,50),1); headerTitle.leftMargin=Ui.dp(this,12); header.addView(title, headerTitle);
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this,54)));

        // The scroll view gets height 0 with weight 1, so it fills whatever is left below the
        // fixed 54 dp header.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); content=Ui.vertical(this); content.setPadding(Ui.dp(this,isTv?12:5),Ui.dp(this,7),Ui.dp(this,isTv?12:5),Ui.dp(this,15)); scroll.addView(content);
        LinearLayout hero=isTv?Ui.horizontal(this):Ui.vertical(this); hero.setGravity(Gravity.TOP); content.addView(hero,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // The poster width is 22% of the screen width clamped to 165–225 dp. For example, widthDp
        // 960 gives 211, 1280 gives 281 and is cut to 225, and 600 gives 132 and is raised to 165.
        ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackground(Ui.background(Ui.PANEL,Ui.dp(this,12),0xff35536f)); int posterWidth=Math.max(165,Math.min(225,(int)(device.widthDp*.22f))); if(isTv){LinearLayout.LayoutParams iv=new LinearLayout.LayoutParams(Ui.dp(this,posterWidth),Ui.dp(this,268)); iv.rightMargin=Ui.dp(this,18); hero.addView(image,iv);}else hero.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,230)));
        // LIVE ở trang chi tiết: thay ảnh bìa bằng khung xem trước.
        if ("live".equals(kind)) {
            FrameLayout pv = new FrameLayout(this);
            // The poster view is swapped for a frame inserted at index 0, so the preview takes the
            // poster's slot before the info panel. On TV it is at least 250 dp wide.
            hero.removeView(image);
            LinearLayout.LayoutParams pvLp = isTv
                    ? new LinearLayout.LayoutParams(Ui.dp(this, Math.max(250, posterWidth)), Ui.dp(this, 268))
                    : new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 230));
            if (isTv) pvLp.rightMargin = Ui.dp(this, 18);
            hero.addView(pv, 0, pvLp);
            liveView = new PlayerView(this);
            // Controls are hidden because the frame only previews; full playback goes through the
            // Watch button.
            liveView.setUseController(false);
            pv.addView(liveView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            TextView liveBadge = Ui.text(this, "LIVE  •  Preview", 12, true);
            liveBadge.setPadding(Ui.dp(this, 8), Ui.dp(this, 5), Ui.dp(this, 8), Ui.dp(this, 5));
            liveBadge.setBackgroundColor(0x88000000);
            pv.addView(liveBadge, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        } else {
            ImageLoader.bind(this,image,poster);
        }
        // On TV the info panel takes the remaining width with weight 1 and matches the 268 dp hero
        // height. On phones it stacks under the image.
        LinearLayout copy=Ui.vertical(this); copy.setBackground(Ui.background(Ui.PANEL,Ui.dp(this,12),0xff34516b)); copy.setPadding(Ui.dp(this,13),Ui.dp(this,10),Ui.dp(this,13),Ui.dp(this,10)); LinearLayout.LayoutParams infoLp=isTv?new LinearLayout.LayoutParams(0,Ui.dp(this,268),1):new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); hero.addView(copy,infoLp);
        TextView heading=Ui.text(this,name==null?"":name,isTv?23:21,true); heading.setMaxLines(2); copy.addView(heading,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,isTv?54:58)));
        metadata=Ui.text(this,"",13,false); metadata.setTextColor(Ui.MUTED); metadata.setVisibility(View.GONE); copy.addView(metadata,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,25)));
        // This view first shows the loading text, then the plot or a state message. On TV it has a
        // fixed share of the panel height, so long text is cut after 7 lines with an ellipsis.
        status=Ui.text(this,getString(R.string.details_loading),isTv?14:15,false); status.setTextColor(Ui.TEXT); status.setGravity(Gravity.TOP|Gravity.LEFT); status.setMaxLines(isTv?7:15); status.setEllipsize(TextUtils.TruncateAt.END); copy.addView(status,isTv?new LinearLayout.LayoutParams(MATCH_PARENT,0,1):new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        LinearLayout action=Ui.horizontal(this);
        // Nút yêu thích chỉ bật khi đã có trạng thái từ server.
        favoriteButton=Ui.button(this,getString(R.string.favorite)); favoriteButton.setOnClickListener(v->toggleFavorite()); favoriteButton.setEnabled(false); action.addView(favoriteButton,new LinearLayout.LayoutParams(0,Ui.dp(this,50),1));
        // The read runs without a success toast. The button stays disabled until it succeeds, and
        // if it fails the catch branch still shows the error toast.
        refreshFavoriteFromServer(false);
        // Watch is added only for movies and live. Series are played from the episode rows, so
        // their launch carries empty season and episode strings.
        Button watch=Ui.button(this,getString(R.string.watch)); watch.setOnClickListener(v->startPlayer(kind,id,ext,name,poster,seriesId,"","","")); if(!kind.equals("series")){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,50),1); lp.leftMargin=Ui.dp(this,8); action.addView(watch,lp);} LinearLayout.LayoutParams al=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,56)); al.topMargin=Ui.dp(this,5); copy.addView(action,al);
        if ("live".equals(kind) && !isTv) {
            // The mirror button appears only for live items on non-TV devices.
            Button mirror=Ui.button(this,getString(R.string.mirror_title)); mirror.setOnClickListener(v->RttvMirror.show(this)); copy.addView(mirror,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,48)));
        }

        episodeArea=Ui.vertical(this); episodeArea.setPadding(0,Ui.dp(this,12),0,Ui.dp(this,8)); content.addView(episodeArea,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // For live, the guide text falls back to the unavailable message on a failed response, no
        // parsed rows or any exception. The early return means live never calls fetchDetails or
        // builds seasons. onResume calls startLivePreview again, but its guard stops a second
        // player being built.
        if(kind.equals("live")){status.setText(R.string.live_watch_hint); TextView epg=Ui.text(this,getString(R.string.epg_loading),15,false); epg.setTextColor(Ui.MUTED); episodeArea.addView(epg); RttvApi.WORK.execute(()->{String text=getString(R.string.epg_unavailable); try{RttvApi.Response r=RttvApi.shortEpg(id); if(r.ok()){List<RttvEpg.Entry> rows=RttvEpg.parse(r.text,24L); if(!rows.isEmpty()) text=RttvEpg.display(rows,true);}}catch(Exception ignored){} String message=text; runOnUiThread(()-> {if(!isFinishing()&&!isDestroyed()) epg.setText(message);});}); startLivePreview(); return;}
        fetchDetails();
    }

    // Phát xem trước LIVE trên trang chi tiết bằng ExoPlayer thay cho ảnh bìa; dừng khi rời màn hình.
    private void startLivePreview() {
        // Non-live screens have no liveView, and a running player is not rebuilt.
        if (liveView == null || livePreview != null) return;
        try {
            String url = AppConfig.contentUrl("live", id, ext);
            Map<String,String> hdr = new HashMap<String,String>();
            // Any WebView cookies stored for the web app path are copied into a Cookie header. A
            // null or empty cookie string adds nothing, while the Referer is always sent.
            String cookie = CookieManager.getInstance().getCookie("https://streamhub.example/apps/tv/");
            if (cookie != null && !cookie.isEmpty()) hdr.put("Cookie", cookie);
            hdr.put("Referer", "https://streamhub.example/apps/tv/app.php");
            // Connects time out after 10 s and reads after 18 s. Because cross-protocol redirects
            // are disabled, a redirect between http and https fails instead of being followed.
            DefaultHttpDataSource.Factory ds = new DefaultHttpDataSource.Factory()
                    .setUserAgent("RTTVNativePilot/0.16")
                    .setConnectTimeoutMs(10000).setReadTimeoutMs(18000)
                    .setAllowCrossProtocolRedirects(false)
                    .setDefaultRequestProperties(hdr);
            // Decoder fallback lets the renderer try another decoder when the first one fails to
            // initialise.
            livePreview = new ExoPlayer.Builder(this,
                    new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(ds)).build();
            liveView.setPlayer(livePreview);
            // Status text reports the error code name on failure, and a playing message once the
            // player reaches STATE_READY.
            livePreview.addListener(new Player.Listener() {
                @Override public void onPlayerError(PlaybackException e) { if (status != null) status.setText(getString(R.string.preview_failed) + " (" + e.getErrorCodeName() + ")"); }
                @Override public void onPlaybackStateChanged(int s) { if (s == Player.STATE_READY && status != null) status.setText(R.string.preview_playing); }
            });
            MediaItem.Builder mb = new MediaItem.Builder().setUri(url);
            // The MIME type is set explicitly only for m3u8 and ts. Any other extension leaves the
            // media source factory to infer the type from the URL.
            if ("m3u8".equalsIgnoreCase(ext)) mb.setMimeType(MimeTypes.APPLICATION_M3U8);
            else if ("ts".equalsIgnoreCase(ext)) mb.setMimeType(MimeTypes.VIDEO_MP2T);
            livePreview.setMediaItem(mb.build());
            livePreview.prepare();
            livePreview.play();
        } catch (Exception error) {
            // A failure anywhere in setup releases whatever player was built, so a later
            // startLivePreview can retry from scratch.
            releaseLivePreview();
            status.setText(R.string.preview_failed);
        }
    }

    /**
     * The view is detached before release, and the field is cleared so startLivePreview's guard
     * allows a new player. With no player, this does nothing.
     */
    private void releaseLivePreview() {
        if (livePreview != null) {
            liveView.setPlayer(null);
            livePreview.release();
            livePreview = null;
        }
    }

    // Luôn nhả preview khi màn hình bị ẩn.
    @Override
    protected void onStop() {
        // Releasing in onStop and restarting in onResume means the preview is rebuilt each time
        // the screen becomes visible again.
        releaseLivePreview();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so a series fetches its progress on first
        // display as well. For movies the helper does nothing.
        if ("live".equals(kind)) {
            startLivePreview();
        } else {
            fetchSeriesProgressIfSeries();
        }
    }

    private void fetchSeriesProgressIfSeries() {
        if ("series".equals(kind)) fetchSeriesProgress();
    }

    /**
     * A non-OK response or a JSON error falls into the catch, which shows the unavailable text.
     * The plot falls back from "plot" to "description", and the year from releaseDate to
     * releasedate to year. For example, year "2019", genre "Drama" and rating "7.5" give "2019  ·
     * Drama  ·  ★ 7.5". Only series go on to renderSeasons.
     */
    private void fetchDetails(){RttvApi.WORK.execute(()->{try{RttvApi.Response r=RttvApi.detail(kind,id); if(!r.ok()) throw new Exception("HTTP "+r.status); JSONObject json=r.object(); runOnUiThread(()-> {if(isFinishing()||isDestroyed())return;details=json; JSONObject info=json.optJSONObject("info"); String plot=info==null?"":info.optString("plot",info.optString("description","")); status.setText(plot.isEmpty()?getString(R.string.details_loaded):plot); if(info!=null){String year=info.optString("releaseDate",info.optString("releasedate",info.optString("year",""))), genre=info.optString("genre",""), rating=info.optString("rating",""); String meta=(year.isEmpty()?"":year)+(genre.isEmpty()?"":"  ·  "+genre)+(rating.isEmpty()?"":"  ·  ★ "+rating); if(!meta.trim().isEmpty()){metadata.setText(meta);metadata.setVisibility(View.VISIBLE);}} if(kind.equals("series"))renderSeasons(json);});}catch(Exception e){runOnUiThread(()->{if(!isFinishing())status.setText(R.string.details_unavailable);});}});}

    /**
     * "episodes" may be an object keyed by season or an array. Array items are bucketed by
     * "season", then "season_num", else "1". Keys sort numerically with non-numbers last, so "10",
     * "2", "Special" become 2, 10, Special. The previous season is reselected if present,
     * otherwise the first. No episodes at all gives the no-episodes message. An empty object shows
     * the label and an empty strip without a selection.
     */
    private void renderSeasons(JSONObject json){episodeArea.removeAllViews(); seasonButtons.clear(); JSONObject seasons=json.optJSONObject("episodes"); if(seasons==null){JSONArray list=json.optJSONArray("episodes"); if(list!=null){seasons=new JSONObject(); for(int i=0;i<list.length();i++){JSONObject item=list.optJSONObject(i); if(item==null)continue; String season=item.optString("season",item.optString("season_num","1")); JSONArray bucket=seasons.optJSONArray(season); if(bucket==null){bucket=new JSONArray();try{seasons.put(season,bucket);}catch(Exception ignored){}} bucket.put(item);}}} if(seasons==null){status.setText(R.string.no_episodes);return;} final JSONObject done=seasons; ArrayList<String> keys=new ArrayList<>(); Iterator<String> it=done.keys(); while(it.hasNext())keys.add(it.next()); keys.sort((a,b)->Integer.compare(num(a),num(b))); TextView label=Ui.text(this,getString(R.string.seasons).toUpperCase(Locale.ROOT),17,true); episodeArea.addView(label,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,35))); HorizontalScrollView strip=new HorizontalScrollView(this); strip.setHorizontalScrollBarEnabled(false); LinearLayout row=Ui.horizontal(this); for(String key:keys){Button season=Ui.button(this,getString(R.string.season_number,key)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(Ui.dp(this,105),Ui.dp(this,45)); lp.rightMargin=Ui.dp(this,6); row.addView(season,lp); seasonButtons.put(key,season); season.setOnClickListener(v->selectSeason(key,done.optJSONArray(key)));} strip.addView(row,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); episodeArea.addView(strip,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,50))); if(!keys.isEmpty()){String first=keys.contains(activeSeason)?activeSeason:keys.get(0); selectSeason(first,done.optJSONArray(first));}}
    /**
     * Returns 9999 for any non-integer key, so such keys sort after every real season number below
     * that value.
     */
    private static int num(String s){try{return Integer.parseInt(s);}catch(Exception e){return 9999;}}
    /**
     * Every known button is repainted, not only the newly chosen one, so exactly the matching key
     * shows the highlighted border.
     */
    private void selectSeason(String key, JSONArray episodes){activeSeason=key;activeEpisodes=episodes; for(Map.Entry<String,Button> entry:seasonButtons.entrySet()){boolean selected=entry.getKey().equals(key); Button b=entry.getValue(); b.setBackground(Ui.background(selected?0xff24618b:Ui.PANEL_ALT,Ui.dp(this,8),selected?0xff00dfff:0xff35516d)); b.setSelected(selected);} renderEpisodes(key,episodes);}
    /**
     * The old list is found by its "episodes" tag and removed, so re-rendering replaces only the
     * episode list and keeps the label and season strip. At most 1000 items are read, and items
     * whose id or stream_id is not 1–15 digits are skipped. The episode number falls back to the
     * position, for example the third item becomes "3". The history key for series 77, season "1",
     * episode "3" is "series:77:1:3".
     */
    private void renderEpisodes(String season, JSONArray episodes){LinearLayout old=episodeArea.findViewWithTag("episodes"); if(old!=null)episodeArea.removeView(old); LinearLayout container=Ui.vertical(this); container.setTag("episodes"); container.setPadding(0,Ui.dp(this,8),0,Ui.dp(this,10)); if(episodes==null){episodeArea.addView(container);return;} for(int i=0;i<Math.min(episodes.length(),1000);i++){JSONObject item=episodes.optJSONObject(i); if(item==null)continue; String eid=item.optString("id",item.optString("stream_id")); if(!eid.matches("[0-9]{1,15}"))continue; String number=item.optString("episode_num",item.optString("episode",String.valueOf(i+1))); String label=item.optString("title",item.optString("name",getString(R.string.episode_fallback,number))); String extension=item.optString("container_extension","mp4"); if(!extension.matches("[A-Za-z0-9]{2,8}"))extension="mp4"; JSONObject mark=seriesHistory.optJSONObject("series:"+id+":"+season+":"+number); boolean watched=mark!=null&&mark.optBoolean("completed",false); int progress=WatchProgress.percentage(mark); boolean started=mark!=null&&!watched&&WatchProgress.positionSeconds(mark)>0; String badge=watched?getString(R.string.progress_watched):started?getString(R.string.progress_percent,progress):getString(R.string.episode_not_started);
        // Mỗi tập một hàng: nút phát riêng và thanh tiến độ khi đã xem.
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams rowLp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); rowLp.bottomMargin=Ui.dp(this,7); container.addView(row,rowLp);
        // started requires !watched, so at most one highlight background applies. The extension is
        // copied into a final local for the click lambda. The bar appears only for started or
        // watched episodes.
        Button episode=Ui.button(this,getString(R.string.episode_button,season,number,label)+"  ·  "+badge); episode.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); episode.setSingleLine(false); episode.setMaxLines(2); if(started)episode.setBackground(Ui.background(0xff204f66,Ui.dp(this,8),0xff46b9e7)); if(watched)episode.setBackground(Ui.background(0xff254653,Ui.dp(this,8),0xff4d8f91)); String chosenExt=extension; episode.setOnClickListener(v->startPlayer("series",eid,chosenExt,name+" — "+label,poster,id,season,number,label)); row.addView(episode,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,isTv?54:62))); if(mark!=null && (started||watched)){ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); bar.setMax(100); bar.setProgress(progress); bar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT)); bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff31516b)); LinearLayout.LayoutParams barLp=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,4)); barLp.setMargins(Ui.dp(this,7)  ,0,Ui.dp(this,7),0); row.addView(bar,barLp);} }
        // The new container always goes last in episodeArea, below the season strip, including the
        // empty container added when episodes is null.
        episodeArea.addView(container,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); }
    // Đọc lịch sử xem cho Series; lỗi API được bỏ qua.
    private void fetchSeriesProgress(){RttvApi.WORK.execute(()->{try{RttvApi.Response r=RttvApi.library(); if(!r.ok())return; JSONObject history=r.object().optJSONObject("history"); runOnUiThread(()-> {if(isFinishing()||isDestroyed()||!"series".equals(kind))return; seriesHistory=history==null?new JSONObject():history; if(activeEpisodes!=null&&!activeSeason.isEmpty())renderEpisodes(activeSeason,activeEpisodes);});}catch(Exception ignored){}});}
    // Mở PlayerActivity.
    private void startPlayer(String type,String playId,String fileExt,String title,String poster,String sid,String season,String ep,String episodeTitle){Intent in=new Intent(this,PlayerActivity.class);in.putExtra("kind",type);in.putExtra("id",playId);in.putExtra("ext",fileExt);in.putExtra("title",title);in.putExtra("poster",poster);in.putExtra("series_id",sid==null?"":sid);in.putExtra("season",season);in.putExtra("episode",ep);in.putExtra("episode_title",episodeTitle);in.putExtra("series_title",name);
        // Gửi kèm hàng đợi các tập còn lại để tự phát tiếp.
        if("series".equals(type)&&details!=null){String queue=RttvSeriesAutoplay.remainingQueue(details,playId); if(!queue.isEmpty())in.putExtra("autoplay_queue",queue);}
        // Every launch passes this screen's name as series_title and turns a null series id into
        // an empty string. Launches from the Watch button carry empty season, episode and
        // episode_title.
        startActivity(in);}

    /**
     * The group is "movies", "series" or "live" by kind. A list entry can be a bare id string or
     * an object, optionally wrapping an "item" object. Series compare series_id falling back to
     * id; the other kinds compare stream_id falling back to id, and a plain "id" match also
     * counts. For example, "42" or {"item":{"stream_id":"42"}} matches id 42.
     */
    private boolean isFavorite(JSONObject library){JSONObject favorites=library.optJSONObject("favorites"); if(favorites==null)return false; String group=kind.equals("movie")?"movies":kind.equals("series")?"series":"live"; JSONArray items=favorites.optJSONArray(group); if(items==null)return false; for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); if(item==null){if(id.equals(items.optString(i)))return true;continue;} JSONObject nested=item.optJSONObject("item"); if(nested!=null)item=nested; String itemId=kind.equals("series")?item.optString("series_id",item.optString("id")):item.optString("stream_id",item.optString("id")); if(id.equals(itemId)||id.equals(item.optString("id")))return true;} return false;}
    /**
     * Called after every change to the favourite flags by the refresh and toggle paths. A selected
     * favourite shows a filled star in yellow text, and the content description changes with the
     * state.
     */
    private void updateFavoriteButton(){if(favoriteButton==null)return; favoriteButton.setEnabled(favoriteKnown&&!favoriteBusy); favoriteButton.setText((favoriteSelected?"★ ":"☆ ")+getString(R.string.favorite)); favoriteButton.setTextColor(favoriteSelected?0xffffd83d:Ui.TEXT); favoriteButton.setContentDescription(getString(favoriteSelected?R.string.favorite_on:R.string.favorite_off));}
    // Đọc trạng thái yêu thích từ server; nút chỉ bật khi đã có dữ liệu.
    private void refreshFavoriteFromServer(boolean announce){RttvApi.WORK.execute(()->{try{RttvApi.Response response=RttvApi.library(); if(!response.ok())throw new IllegalStateException("library HTTP "+response.status); JSONObject library=response.object(); if(library.optJSONObject("favorites")==null)throw new IllegalStateException("missing favorites"); boolean selected=isFavorite(library); runOnUiThread(()->{if(isFinishing()||isDestroyed())return; favoriteSelected=selected; favoriteKnown=true; favoriteBusy=false; updateFavoriteButton(); if(announce)Toast.makeText(this,getString(selected?R.string.favorite_added:R.string.favorite_removed),Toast.LENGTH_SHORT).show();});}catch(Exception error){runOnUiThread(()->{if(isFinishing()||isDestroyed())return; favoriteBusy=false; if(announce)favoriteKnown=false; updateFavoriteButton(); Toast.makeText(this,getString(R.string.favorite_error),Toast.LENGTH_SHORT).show();});}});}
    // Gửi yêu cầu yêu thích ở nền rồi đọc lại trạng thái từ server.
    private void toggleFavorite(){if(!favoriteKnown||favoriteBusy)return; favoriteBusy=true; updateFavoriteButton(); JSONObject item=new JSONObject(); try{item.put("stream_id",kind.equals("series")?"":id); item.put("series_id",kind.equals("series")?id:""); item.put("name",name); item.put("stream_icon",poster); item.put("container_extension",ext); item.put("id",id);}catch(Exception ignored){} RttvApi.WORK.execute(()->{try{String group=kind.equals("movie")?"movies":kind.equals("series")?"series":"live"; RttvApi.Response response=RttvApi.favorite(group,item); if(!response.ok())throw new IllegalStateException("favorite HTTP "+response.status); refreshFavoriteFromServer(true);}catch(Exception error){runOnUiThread(()->{if(isFinishing()||isDestroyed())return; favoriteBusy=false; updateFavoriteButton(); Toast.makeText(this,getString(R.string.favorite_error),Toast.LENGTH_SHORT).show();});}});}

}
