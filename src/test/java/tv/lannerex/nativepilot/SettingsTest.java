/*
 * Exercises the catalog's settings menu, the expired-subscription dialog, language switching and
 * telemetry heartbeats against the local panel. Before each test the panel is reset and the demo
 * account signs in, which leaves the catalog behind its blocking expired dialog; the menu is still
 * used behind it. settings(entry) taps the gear and picks a menu row by index, so the indexes
 * follow the menu's order on the current device type. After each test, the run waits until the
 * app's worker threads are idle, so no leftover work spills into the next test.
 */
package tv.lannerex.nativepilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import panel.PanelServer;

/** The settings menu, the subscription check and telemetry, from the catalog that sign-in opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * This field is reassigned when a language change recreates the activity.
     */
    private Activity catalog;

    @Before public void signIn() throws Exception {
        Screens.freshPanel();
        catalog = Screens.signIn("demo", "demo1234");
    }

    @After public void settle() { Screens.settle(); }

    private void settings(int entry) {
        Screens.click(catalog, "\u2699");
        Screens.choose(entry);
    }

    /**
     * Reads the message of whichever dialog opened last.
     */
    private String message() { return shadowOf(Screens.dialog()).getMessage().toString(); }

    /**
     * The heartbeat events the panel has received so far, in arrival order.
     */
    private List<JSONObject> heartbeats() { return Screens.events("heartbeat"); }

    @Test public void expiredSubscriptionShowsItsDateAndLogsOut() throws Exception {
        // The footer is formatted with an empty date. Because find matches by prefix, the text on
        // screen matches whatever date follows.
        Screens.waitForText(catalog, catalog.getString(R.string.rttv_v163_subscription_expiry_footer, ""));
        // The positive button of the expired dialog logs out, which starts the login screen.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Screens.waitForNext(catalog);
        Screens.waitForText(login, login.getString(R.string.login_message));
    }

    @Test public void menuEntriesOpenWhatTheySay() throws Exception {
        settings(0);
        // Entry 0 shows device information. It starts with the phone device label, then the build
        // name, then the player name.
        assertTrue(message(), message().startsWith(catalog.getString(R.string.device_phone) + "\n0.16.9-audit-candidate-debug\nMedia3"));
        settings(3);
        assertEquals(catalog.getString(R.string.play_update_managed), message());
        // The request count is taken before the tap so that only requests made after entry 4 are
        // searched for the library reread.
        int before = PanelServer.requests.size();
        settings(4);
        Screens.waitUntil("the library reread", () -> PanelServer.requests.subList(before, PanelServer.requests.size()).contains("GET /apps/tv/library-api.php demo"));

        // The autoplay label is checked while the menu is open. Row 6 and then choice 0 switch
        // autoplay from off to on.
        Screens.click(catalog, "\u2699");
        assertEquals(RttvSeriesAutoplay.settingLabel(catalog), catalog.getString(R.string.rttv_v163_autoplay_setting, catalog.getString(R.string.rttv_v163_off)));
        Screens.choose(6);
        Screens.choose(0);
        assertEquals(RttvSeriesAutoplay.settingLabel(catalog), catalog.getString(R.string.rttv_v163_autoplay_setting, catalog.getString(R.string.rttv_v163_on)));

        // Entry 7 shows exactly one image and sends a mailto with the account name and contact
        // name.
        settings(7);
        assertEquals(1, Screens.views(Screens.dialog().getWindow().getDecorView(), ImageView.class).stream().filter(v -> v.getDrawable() != null).count());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(catalog).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String link = android.net.Uri.decode(mail.getData().toString());
        assertTrue(link, link.startsWith("mailto:") && link.contains("User Account: demo ") && link.contains(catalog.getString(R.string.contact_full_name)));
        // Once activity checking is on, a start with no app to handle it fails. A second send
        // therefore shows the contact_missing message instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings(7);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(catalog.getString(R.string.contact_missing), message());
        // On a phone, entry 8 is the mirror row, and here it reports that mirroring is
        // unavailable.
        settings(8);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(catalog.getString(R.string.mirror_unavailable), message());
    }

    @Test public void extraFeaturesSwitchTheAccessibleListAndPictureInPicture() {
        // In entry 9, choice 1 stores pip_enabled and choice 0 turns on the accessible list. The
        // negative button closes the first dialog before the menu is reopened.
        settings(9);
        Screens.choose(1);
        assertTrue(catalog.getSharedPreferences("rttv_features", 0).getBoolean("pip_enabled", false));
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        settings(9);
        Screens.choose(0);
        assertTrue(RttvExtraSettings.accessible(catalog));
        List<Button> buttons = Screens.views(Screens.dialog().getWindow().getDecorView(), Button.class);
        Button diagnostics = buttons.stream().filter(b -> b.getText().toString().equals(catalog.getString(R.string.telemetry_diag_title))).findFirst().get();
        // The diagnostics text only ends in "200" after a heartbeat has been answered. Waiting for
        // both before the tap makes the message end in ": 200".
        Screens.waitUntil("a heartbeat", () -> !heartbeats().isEmpty());
        Screens.waitUntil("its status", () -> TelemetryClient.diagnostics(catalog).endsWith("200"));
        diagnostics.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message(), message().endsWith(": 200"));
    }

    /**
     * With the television qualifier, entry 8 opens the extra features, and choice 1 inside them
     * opens the parental setting.
     */
    @Config(qualifiers = "w960dp-h540dp-land-television")
    @Test public void televisionMenuHasNoMirror() {
        settings(8);
        assertEquals(catalog.getString(R.string.extra_features), shadowOf(Screens.dialog()).getTitle().toString());
        Screens.choose(1);
        assertEquals(catalog.getString(R.string.parental_setting), shadowOf(Screens.dialog()).getTitle().toString());
    }

    @Test public void languagePickerChangesTheTexts() {
        // Each row holds the picker index and then the expected "Home" and "Movies" texts. The
        // pick recreates the catalog, so the test takes the new instance and waits for its own
        // expired dialog, one newer than the picker.
        for (String[] language : new String[][]{{"1", "Início", "Filmes"}, {"3", "Inicio", "Películas"}}) {
            settings(2);
            AlertDialog picker = Screens.dialog();
            Screens.choose(Integer.parseInt(language[0]));
            catalog = Screens.current(catalog);
            Screens.waitForExpired(catalog, picker);
            Screens.waitForText(catalog, language[1]);
            Screens.waitForText(catalog, language[2]);
        }
    }

    @Test public void heartbeatsCarryTheLocationOnlyAfterAllowAndAFix() throws Exception {
        // The first heartbeat reports "unknown". Moving the main looper's clock on by 60 seconds
        // brings the second.
        Screens.waitUntil("a heartbeat", () -> heartbeats().size() == 1);
        assertEquals("unknown", heartbeats().get(0).getString("geo_status"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Screens.waitUntil("a heartbeat a minute", () -> heartbeats().size() == 2);

        // Enabling the network provider lets the simulated fix reach the app.
        LocationManager locations = (LocationManager) catalog.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        settings(1);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The shadow grants the permission, and onRequestPermissionsResult is then called by hand
        // with code 915, which plays the user choosing Allow.
        assertEquals(915, shadowOf(catalog).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        catalog.onRequestPermissionsResult(915, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(38.72);
        fix.setLongitude(-9.14);
        shadowOf(locations).simulateLocation(fix);
        // The clock is not moved on here, so the fix itself brings the third heartbeat, which
        // reports "granted" and the latitude.
        Screens.waitUntil("a heartbeat with the fix", () -> heartbeats().size() == 3);
        JSONObject located = heartbeats().get(2);
        assertEquals("granted", located.getString("geo_status"));
        assertEquals(38.72, located.getDouble("latitude"), 1e-6);

        // The neutral button turns location off. The next heartbeat a minute later reports
        // "disabled" and carries no latitude.
        settings(1);
        Screens.press(DialogInterface.BUTTON_NEUTRAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Screens.waitUntil("the next heartbeat", () -> heartbeats().size() == 4);
        assertEquals("disabled", heartbeats().get(3).getString("geo_status"));
        assertFalse(heartbeats().get(3).has("latitude"));
    }
}
