/*
 * Fetches the account's entitlement state on the RttvApi.WORK executor and shows subscription
 * dialogs based on it. load passes the callback a state built from the server response and server
 * time, or null when the request fails. It does so only while the activity is still alive.
 * showWarning accepts that null and does nothing. clearExpiredSession asks the server to log out
 * and then clears the WebView cookies on the UI thread.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.webkit.CookieManager;
import android.widget.TextView;

public final class RttvSubscriptionUI {
    private RttvSubscriptionUI() {}

    public interface Callback { void onResult(RttvEntitlement.State state); }

    /** El estado se calcula con la hora que informa el servidor. */
    public static void load(Activity activity, Callback callback) {
        RttvApi.WORK.execute(() -> {
            RttvEntitlement.State state = null;
            try {
                RttvApi.Response r = RttvApi.account();
                if (r.ok()) state = RttvEntitlement.fromJson(r.object(), r.serverTimeMillis);
            } catch (Exception ignored) {}
            // Copied into a final local so the UI-thread lambda can capture it. The callback must
            // handle null.
            RttvEntitlement.State result = state;
            activity.runOnUiThread(() -> {
                // Skipped when the activity is finishing or destroyed, so in that case the
                // callback never runs.
                if (!activity.isFinishing() && !activity.isDestroyed()) callback.onResult(result);
            });
        });
    }

    /**
     * Cierra la sesión del servidor y borra las cookies locales. Si el logout
     * remoto falla, las cookies se borran igualmente.
     */
    public static void clearExpiredSession(Activity activity) {
        RttvApi.WORK.execute(() -> {
            try { RttvApi.get("https://streamhub.example/apps/tv/logout.php"); } catch (Exception ignored) {}
            activity.runOnUiThread(() -> {
                // If the activity is destroyed by then, the cookies are left in place.
                if (activity.isDestroyed()) return;
                CookieManager cm = CookieManager.getInstance();
                // flush runs only once removal has finished, so the cleared state is also written
                // to storage.
                cm.removeAllCookies(done -> cm.flush());
            });
        });
    }

    /** Muestra el aviso de caducidad próxima cuando el estado lo indica. */
    public static void showWarning(Activity activity, RttvEntitlement.State state) {
        if (state == null || !state.warning) return;
        TextView message = new TextView(activity);
        message.setText("⚠️  " + activity.getString(R.string.rttv_v163_subscription_warning_body,
                state.dateText(activity)));
        message.setTextSize(17);
        message.setTextColor(0xFFFFE6A0);
        // Padding is 18dp converted to pixels. At density 2 it is 36px, which gives an 18px corner
        // radius and a stroke of max(2, 4) = 4px.
        int pad = (int) (18 * activity.getResources().getDisplayMetrics().density);
        message.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF272414); bg.setCornerRadius(pad / 2f); bg.setStroke(Math.max(2, pad / 8), 0xFFFFC400);
        message.setBackground(bg);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rttv_v163_subscription_warning_title)
                .setView(message)
                .setPositiveButton(R.string.rttv_v163_ok, null)
                .show();
    }

    /** Diálogo no cancelable de suscripción caducada. */
    public static void showExpired(Activity activity, Runnable onClose) {
        // Back and outside taps cannot dismiss this dialog, so OK is the only way out and always
        // runs onClose.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rttv_v163_subscription_expired_title)
                .setMessage(R.string.rttv_v163_subscription_expired_body)
                .setCancelable(false)
                .setPositiveButton(R.string.rttv_v163_ok, (d, w) -> onClose.run())
                .show();
    }
}
