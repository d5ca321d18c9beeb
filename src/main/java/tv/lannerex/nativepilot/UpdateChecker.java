/*
 * Runs an update check only after the user confirms it in a first dialog, then turns each updater
 * callback (status, candidate, error) into its own dialog. A download starts only when the user
 * approves a candidate. The same listener is passed on to the download, so later results reuse
 * these dialogs.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONObject;

public final class UpdateChecker {
    private UpdateChecker() {
    }

    public static void check(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.check_updates)
                .setMessage(R.string.update_intro)
                .setPositiveButton(R.string.update_query, (dialog, which) -> fetch(activity))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void fetch(Activity activity) {
        NativePilotUpdater.Listener listener = new NativePilotUpdater.Listener() {
            @Override public void onStatus(String phase, String message) {
                // Callbacks can arrive after the activity is closing, and a dialog cannot be shown
                // for a finishing or destroyed activity, so each callback returns early.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                String display = message;
                // Only this exact up-to-date status text is replaced by the localized message with
                // the version string; other statuses are shown as given.
                if ("check".equals(phase) && "Demo app is up to date".equals(message)) {
                    display = activity.getString(R.string.update_current, "0.16.9-audit-candidate-debug");
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.check_updates)
                        .setMessage(display)
                        .setPositiveButton(R.string.close, null)
                        .show();
            }

            @Override public void onCandidate(JSONObject metadata) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                String version = metadata.optString("versionName", String.valueOf(metadata.optInt("versionCode")));
                // The version name falls back to versionCode when it is missing or is not 1–80
                // letters, digits, dots, underscores or hyphens; optInt gives 0 if versionCode is
                // absent too.
                if (!version.matches("[a-zA-Z0-9._-]{1,80}")) {
                    version = String.valueOf(metadata.optInt("versionCode"));
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.check_updates)
                        .setMessage(activity.getString(R.string.update_new, version) + "\n\n" + activity.getString(R.string.update_installer_message))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.update_download, (dialog, which) ->
                                NativePilotUpdater.downloadAfterApproval(activity, metadata, this))
                        .show();
            }

            @Override public void onError(String phase, String message) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // A message containing HTTP 404 shows the unpublished text; any other message, or
                // null, shows the invalid-update text followed by the raw message or nothing.
                String display = message != null && message.contains("HTTP 404")
                        ? activity.getString(R.string.update_unpublished)
                        : activity.getString(R.string.update_invalid) + "\n\n" + (message == null ? "" : message);
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.check_updates)
                        .setMessage(display)
                        .setPositiveButton(R.string.close, null)
                        .show();
            }
        };
        NativePilotUpdater.check(activity, 26, listener);
    }
}
