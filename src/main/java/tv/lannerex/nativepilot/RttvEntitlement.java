/*
 * Turns the account JSON and an HTTP Date value into a subscription State: the expiry time,
 * whether it is known, whether it is in the warning window or expired, and whether the server
 * clock was used. The expiry and warning decisions are delegated to RttvExpiryMath; this class
 * picks the clock and the inputs and formats the date for display.
 */
package tv.lannerex.nativepilot;

import android.content.Context;
import android.os.Build;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class RttvEntitlement {
    private RttvEntitlement() {}

    public static State fromJson(JSONObject account, long httpServerTimeMillis) {
        // A null account, a missing user_info or exp_date, or a JSON null all pass an empty string
        // to the parser; numbers are passed as their text.
        JSONObject user = account == null ? null : account.optJSONObject("user_info");
        Object raw = user == null ? null : user.opt("exp_date");
        long expiry = RttvExpiryMath.parseEpochMillis(raw == null || raw == JSONObject.NULL ? "" : String.valueOf(raw).trim());
        // Trimmed and lowercased, so " Expired " also counts as expired by the provider.
        String status = user == null ? "" : user.optString("status", "").trim().toLowerCase(Locale.ROOT);
        boolean providerExpired = "expired".equals(status);
        // Server dates before 2010-01-01 UTC are not trusted; the device clock is used instead.
        boolean serverVerified = httpServerTimeMillis > 1262304000000L;
        // When the Date value is absent (0) or too old, the device clock is used, and
        // serverVerified = false tells RttvExpiryMath that this time is unconfirmed.
        long evaluationTime = serverVerified ? httpServerTimeMillis : System.currentTimeMillis();
        boolean expired = RttvExpiryMath.expired(expiry, evaluationTime, serverVerified, providerExpired);
        // Warning and expired never both hold: once expired, the warning is cleared.
        boolean warning = RttvExpiryMath.warningWindow(expiry, evaluationTime) && !expired;
        return new State(expiry, warning, expired, serverVerified, expiry > 0 ? new Date(expiry) : null);
    }

    public static final class State {
        public final long expiryMillis;
        public final boolean known;
        public final boolean warning;
        public final boolean expired;
        public final boolean serverClockVerified;
        public final Date displayedDate;

        private State(long expiryMillis, boolean warning, boolean expired, boolean serverClockVerified, Date displayedDate) {
            this.expiryMillis = expiryMillis;
            // known is derived from the expiry, so a zero or negative parse result means no date
            // and an empty label.
            this.known = expiryMillis > 0L;
            this.warning = warning;
            this.expired = expired;
            this.serverClockVerified = serverClockVerified;
            this.displayedDate = displayedDate;
        }

        public String dateText(Context context) {
            if (!known) return "";
            // API 24 and later take the first locale in the list; older versions read the single
            // locale field.
            Locale locale = Build.VERSION.SDK_INT >= 24
                    ? context.getResources().getConfiguration().getLocales().get(0)
                    : context.getResources().getConfiguration().locale;
            DateFormat format = DateFormat.getDateInstance(
                    DateFormat.MEDIUM, locale);
            // Formats in UTC so the shown day is the instant's UTC date and does not shift with
            // the device time zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(displayedDate);
        }

        public String expiryLabel(Context context) {
            // Fills the footer string's placeholder with the date text; empty when the expiry is
            // unknown.
            return known ? context.getString(R.string.rttv_v163_subscription_expiry_footer, dateText(context)) : "";
        }
    }
}
