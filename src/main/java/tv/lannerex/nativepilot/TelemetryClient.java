/*
 * Sends play, heartbeat and error events through RttvApi.telemetry on the RttvApi.WORK executor.
 * Each event carries a random per-install client id and, when allowed, the last location. The
 * location is attached only if geo_enabled and geo_approved are both stored as true, the in-memory
 * consent flag is set, and the location is under 15 minutes old. Locations come from a single
 * update on the network or GPS provider, which locate requests. The activity must route its
 * permission result to onPermissionResult. Location and send status live in volatile static fields
 * shared by the UI thread, the listener and the worker.
 */
package tv.lannerex.nativepilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Telemetría nativa enviada a través de RttvApi. */
public final class TelemetryClient {
    private TelemetryClient() {}

    /**
     * Time of the last finished send attempt. 0 means none yet.
     */
    private static volatile long lastAttemptAt = 0;
    /**
     * HTTP status of the last send. It is 0 before any send and -1 when the call threw.
     */
    private static volatile int lastHttpStatus = 0;
    private static volatile double latitude = 0, longitude = 0, accuracy = 0;
    /**
     * Time of the last location. 0 means none usable, which both refreshIfAuthorized and send
     * check.
     */
    private static volatile long locatedAt = 0;
    /**
     * Held only in memory, so it starts false in each process until showPreference,
     * refreshIfAuthorized or locate sets it.
     */
    private static volatile boolean consent = false;

    /**
     * geo_enabled defaults to true and geo_approved to false. A fresh install therefore reports
     * "unknown" and sends no coordinates until the user allows it.
     */
    private static boolean enabled(Context c) { return c.getSharedPreferences("rttv_features", Context.MODE_PRIVATE).getBoolean("geo_enabled", true); }
    private static boolean approved(Context c) { return c.getSharedPreferences("rttv_features", Context.MODE_PRIVATE).getBoolean("geo_approved", false); }

    /** Texto de diagnóstico con la hora del último envío y su estado HTTP. */
    public static String diagnostics(Context c) {
        // Both fields show "—" until the first attempt has finished.
        String attempt = lastAttemptAt == 0 ? "—" :
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(lastAttemptAt));
        return c.getString(R.string.telemetry_diag_body, attempt,
                lastHttpStatus == 0 ? "—" : Integer.toString(lastHttpStatus));
    }

    /** Consentimiento editable después del primer uso. */
    public static void showPreference(Activity activity) {
        String state = activity.getString(enabled(activity) && approved(activity) ? R.string.geo_pref_on : R.string.geo_pref_off);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.geo_pref_title) + " — " + state)
                .setMessage(R.string.geo_pref_prompt)
                .setPositiveButton(R.string.allow, (d, w) -> {
                    activity.getSharedPreferences("rttv_features", Context.MODE_PRIVATE)
                            .edit().putBoolean("geo_enabled", true).putBoolean("geo_approved", true).apply();
                    consent = true;
                    requestLocationPermission(activity);
                })
                .setNeutralButton(R.string.location_disable, (d, w) -> {
                    // Clears both flags and wipes the cached location, so the next send carries no
                    // coordinates even inside the 15-minute window.
                    activity.getSharedPreferences("rttv_features", Context.MODE_PRIVATE)
                            .edit().putBoolean("geo_enabled", false).putBoolean("geo_approved", false).apply();
                    consent = false; locatedAt = 0; latitude = longitude = accuracy = 0;
                    Toast.makeText(activity, R.string.geo_pref_disabled, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private static void requestLocationPermission(Activity activity) {
        // Either the coarse or the fine permission counts as granted. 915 is the request code that
        // onPermissionResult looks for.
        boolean granted = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (granted) locate(activity);
        else activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 915);
    }

    /** Renueva la localización si tiene más de 10 minutos y el permiso está concedido. */
    public static void refreshIfAuthorized(Activity activity) {
        if (!enabled(activity) || !approved(activity)) return;
        consent = true;
        // A location less than 10 minutes old is kept: one 4 minutes old returns here, while one
        // 12 minutes old triggers a new request. Since send accepts locations up to 15 minutes
        // old, coordinates stay attached between refreshes. Permission is never requested here.
        if (locatedAt > 0 && System.currentTimeMillis() - locatedAt < 10 * 60_000L) return;
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) locate(activity);
    }

    /** Identificador anónimo estable de esta instalación. */
    private static String clientId(Context c) {
        SharedPreferences p = c.getSharedPreferences("rttv_native", Context.MODE_PRIVATE);
        String id = p.getString("client_id", null);
        // A missing or malformed id is replaced by 16 random bytes written as 32 lowercase hex
        // digits. The mask turns a byte of -1 into 255, printed as "ff".
        if (id == null || !id.matches("[a-f0-9]{32}")) {
            byte[] b = new byte[16]; new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
            id = sb.toString(); p.edit().putString("client_id", id).apply();
        }
        return id;
    }

    private static void send(Activity a, String event, String mode, String kind, String id, String title, boolean playing, String detail) {
        JSONObject o = new JSONObject();
        try {
            o.put("client_id", clientId(a)); o.put("client_label", "Example TV Native Pilot"); o.put("event", event);
            o.put("mode", mode); o.put("kind", kind); o.put("id", id); o.put("title", title); o.put("playing", playing);
            if (detail != null) o.put("detail", detail);
            // geo_status is "granted" when coordinates are attached, "disabled" when geo_enabled
            // is false, and "unknown" in every other case.
            boolean hasLocation = enabled(a) && approved(a) && consent && locatedAt > 0
                    && System.currentTimeMillis() - locatedAt < 15 * 60_000L;
            o.put("geo_status", hasLocation ? "granted" : (!enabled(a) ? "disabled" : "unknown"));
            if (hasLocation) { o.put("latitude", latitude); o.put("longitude", longitude); o.put("geo_accuracy", accuracy); o.put("geo_timestamp", locatedAt); }
        } catch (Exception ignored) {}
        // The JSON is built on the calling thread and only the request runs on the worker. The
        // attempt time is set even when the request throws.
        RttvApi.WORK.execute(() -> {
            try { RttvApi.Response r = RttvApi.telemetry(o); lastHttpStatus = r.status; }
            catch (Exception e) { lastHttpStatus = -1; }
            finally { lastAttemptAt = System.currentTimeMillis(); }
        });
    }

    /**
     * Heartbeats carry no kind or id. play and error reuse kind as the mode, and error passes its
     * code as the detail.
     */
    public static void beat(Activity a, String mode, boolean playing, String title) { send(a, "heartbeat", mode, "", "", title, playing, null); }
    public static void play(Activity a, String kind, String id, String title) { send(a, "play", kind, kind, id, title, true, null); }
    public static void error(Activity a, String kind, String id, String title, String code) { send(a, "error", kind, kind, id, title, false, code); }

    /** Abre el diálogo de consentimiento de localización. */
    public static void requestLocation(Activity activity) { showPreference(activity); }

    public static void onPermissionResult(Activity activity, int code) {
        // Other request codes are ignored. locate rechecks the permission and shows the denied
        // toast if it is still missing.
        if (code != 915 || !enabled(activity) || !approved(activity)) return; locate(activity);
    }

    private static void locate(Activity activity) {
        if (!enabled(activity) || !approved(activity)) return;
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, R.string.location_denied, Toast.LENGTH_LONG).show(); return;
        }
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        String provider = null;
        // The network provider is preferred over GPS. An exception while checking leaves no
        // provider, which leads to the unavailable toast.
        try { if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER; else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) provider = LocationManager.GPS_PROVIDER; } catch (Exception ignored) {}
        if (provider == null) { Toast.makeText(activity, R.string.location_unavailable, Toast.LENGTH_LONG).show(); return; }
        consent = true;
        // A SecurityException from the request clears consent again.
        try {
            lm.requestSingleUpdate(provider, new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    // Disabling between the request and its delivery clears consent, so a late
                    // location is discarded.
                    if (!consent) return;
                    latitude = location.getLatitude(); longitude = location.getLongitude();
                    accuracy = location.getAccuracy(); locatedAt = System.currentTimeMillis();
                    // The new location is sent at once in a heartbeat with mode "home" and no
                    // title.
                    beat(activity, "home", false, null);
                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.location_received, Toast.LENGTH_LONG).show());
                }
                @Override public void onStatusChanged(String p, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String p) {} @Override public void onProviderDisabled(String p) {}
            }, activity.getMainLooper());
        } catch (SecurityException e) { consent = false; }
    }
}
