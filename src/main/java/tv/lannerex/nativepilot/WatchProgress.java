/*
 * Derives a 0–100 watched percentage and a whole-second resume position from playback numbers or a
 * JSON progress record, treating a null record as zero.
 */
package tv.lannerex.nativepilot;

import org.json.JSONObject;

public final class WatchProgress {
    private WatchProgress() {
    }

    public static int percentage(double position, double duration, boolean completed) {
        if (completed) return 100;
        if (!Double.isFinite(position) || !Double.isFinite(duration) || duration <= 0) return 0;
        // Negative positions count as 0, and 30 of 120 seconds rounds to 25; a position past the
        // duration is capped at 100.
        return Math.max(0, Math.min(100, (int) Math.round((Math.max(0d, position) * 100d) / duration)));
    }

    public static int percentage(JSONObject record) {
        if (record == null) return 0;
        return percentage(
            record.optDouble("position", 0),
            record.optDouble("duration", 0),
            record.optBoolean("completed", false)
        );
    }

    public static long positionSeconds(JSONObject record) {
        return record == null ? 0L : Math.max(0L, Math.round(record.optDouble("position", 0)));
    }
}
