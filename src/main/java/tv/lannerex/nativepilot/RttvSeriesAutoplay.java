/*
 * Stores an autoplay on/off choice in the "rttv_user_prefs" preferences and builds, from a series'
 * episode JSON, the ordered list of episodes that follow the current one. remainingQueue groups
 * episodes by season, sorts seasons and episodes numerically, and returns the episodes after the
 * current id as a JSON array string. hasNext and nextIntent read that same format from the
 * "autoplay_queue" Intent extra. nextIntent takes the head of the queue, builds a PlayerActivity
 * intent for it and passes on the rest, so each step shortens the queue by one.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Autoplay de series: preferencia LOCAL y cola construida 100% en Java. */
public final class RttvSeriesAutoplay {
    private static final String KEY = "autoplay_series";
    private RttvSeriesAutoplay() {}

    public static boolean enabled(Context c) {
        return c.getSharedPreferences("rttv_user_prefs", Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void setEnabled(Context c, boolean on) {
        c.getSharedPreferences("rttv_user_prefs", Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply();
    }

    public static String settingLabel(Context c) {
        return c.getString(R.string.rttv_v163_autoplay_setting,
                c.getString(enabled(c) ? R.string.rttv_v163_on : R.string.rttv_v163_off));
    }

    /**
     * Item 0 is on and item 1 is off, so the checked item mirrors the stored preference. A tap
     * saves the choice and closes the dialog at once.
     */
    public static void showSetting(Activity c) {
        String[] items = {c.getString(R.string.rttv_v163_on), c.getString(R.string.rttv_v163_off)};
        new AlertDialog.Builder(c).setTitle(R.string.rttv_v163_autoplay_title)
                .setSingleChoiceItems(items, enabled(c) ? 0 : 1, (d, which) -> {
                    setEnabled(c, which == 0);
                    d.dismiss();
                })
                .setNegativeButton(R.string.rttv_v163_cancel, null).show();
    }

    /**
     * Non-numeric seasons or episode numbers sort as 9999, after all ordinary numbers. For
     * example, seasons "2", "1" and "especial" order as "1", "2", "especial".
     */
    private static int num(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 9999; } }

    public static String remainingQueue(JSONObject details, String currentId) {
        if (details == null || currentId == null) return "";
        JSONObject seasons = details.optJSONObject("episodes");
        // Episodes may come as an object keyed by season or as a flat array. The flat form is
        // grouped here by "season", then "season_num", and defaults to "1".
        if (seasons == null) {
            JSONArray flat = details.optJSONArray("episodes");
            if (flat == null) return "";
            seasons = new JSONObject();
            for (int i = 0; i < flat.length(); i++) {
                JSONObject ep = flat.optJSONObject(i); if (ep == null) continue;
                String sn = ep.optString("season", ep.optString("season_num", "1")); JSONArray a = seasons.optJSONArray(sn);
                // The new array is stored in the object before the episode is appended. Later puts
                // still reach it because the object holds that same array.
                if (a == null) { a = new JSONArray(); try { seasons.put(sn, a); } catch (Exception ignored) {} }
                a.put(ep);
            }
        }
        ArrayList<String> seasonKeys = new ArrayList<>(); Iterator<String> it = seasons.keys();
        while (it.hasNext()) seasonKeys.add(it.next());
        Collections.sort(seasonKeys, (a,b)->Integer.compare(num(a), num(b)));
        ArrayList<JSONObject> all = new ArrayList<>();
        for (String s : seasonKeys) {
            JSONArray eps = seasons.optJSONArray(s); if (eps == null) continue; ArrayList<JSONObject> seasonEpisodes = new ArrayList<>();
            for (int i = 0; i < eps.length(); i++) {
                JSONObject ep = eps.optJSONObject(i); if (ep == null) continue; String id = ep.optString("id", ep.optString("stream_id", ""));
                // Entries without a 1–15 digit id are dropped. The extension falls back to "mp4"
                // unless it is 2–8 letters or digits.
                if (!id.matches("[0-9]{1,15}")) continue;
                JSONObject m = new JSONObject(); try {
                    m.put("id", id); String ext = ep.optString("container_extension", "mp4"); m.put("ext", ext.matches("[A-Za-z0-9]{2,8}") ? ext : "mp4");
                    m.put("season", s); m.put("episode", ep.optString("episode_num", ep.optString("episode", "1")));
                    m.put("title", ep.optString("title", ep.optString("name", "")));
                } catch (Exception ignored) {}
                seasonEpisodes.add(m);
            }
            Collections.sort(seasonEpisodes, (a,b)->Integer.compare(num(a.optString("episode")), num(b.optString("episode"))));
            all.addAll(seasonEpisodes);
        }
        JSONArray q = new JSONArray(); boolean after = false;
        // Everything up to and including the current id is skipped, then at most 200 episodes are
        // collected. Example: season 1 holds ids 10 and 11 and season 2 holds id 20. A current id
        // of "11" yields [20], while "20" or an unknown id yields "".
        for (JSONObject ep : all) { if (!after) { if (currentId.equals(ep.optString("id"))) after = true; continue; } if (q.length() >= 200) break; q.put(ep); }
        return after && q.length() > 0 ? q.toString() : "";
    }

    /**
     * A malformed extra ends in the catch and gives false, as does an empty array.
     */
    public static boolean hasNext(Intent i) { if (i == null) return false; try { JSONArray q = new JSONArray(i.getStringExtra("autoplay_queue")); return q.length() > 0; } catch (Exception e) { return false; } }

    /**
     * Returns null when the head is not an object, its id is malformed or parsing throws, so
     * callers must check the result.
     */
    public static Intent nextIntent(Activity c, Intent i) {
        try {
            JSONArray q = new JSONArray(i.getStringExtra("autoplay_queue")); JSONObject ep = q.optJSONObject(0); if (ep == null) return null;
            String id = ep.optString("id"); if (!id.matches("[0-9]{1,15}")) return null;
            // All current extras are copied first, which carries the series title and any other
            // extras forward before the episode fields are overwritten.
            Intent n = new Intent(c, PlayerActivity.class); n.putExtras(i); n.putExtra("id", id); n.putExtra("ext", ep.optString("ext", "mp4"));
            n.putExtra("season", ep.optString("season", "1")); n.putExtra("episode", ep.optString("episode", "1")); n.putExtra("episode_title", ep.optString("title", ""));
            String series = i.getStringExtra("series_title"); if (series == null) series = ""; n.putExtra("title", series + " — " + ep.optString("title", ""));
            // Drops the head, so a queue [A, B, C] plays A and hands on [B, C].
            JSONArray rest = new JSONArray(); for (int j = 1; j < q.length(); j++) rest.put(q.opt(j)); n.putExtra("autoplay_queue", rest.toString()); return n;
        } catch (Exception e) { return null; }
    }
}
