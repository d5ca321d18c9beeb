/*
 * Drives the sign-in screen's update check under Robolectric against the update folder that
 * PanelServer serves, and reads each answer from the dialog that follows a button press. The first
 * test uses the served folder as it is. The others point PanelServer.updateDir at an empty
 * temporary folder, or at a copy of the served folder whose manifest.json has one key rewritten.
 * check() opens the intro dialog and confirms it; next() then confirms the offered download.
 */
package tv.lannerex.nativepilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import panel.PanelServer;

/** The update check from the sign-in screen against the stand-in update folder. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Copies are made here and deleted after each test, so an edited APK never reaches the served
     * folder.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Activity login;
    private File served;

    @Before public void launch() throws Exception {
        Screens.freshPanel();
        // Read before any test reassigns updateDir, so folder() copies the served files even after
        // updateDir points at an empty or edited folder.
        served = PanelServer.updateDir;
        login = Screens.launch();
        Screens.waitForText(login, login.getString(R.string.login_message));
    }

    @After public void settle() { Screens.settle(); }

    /** Presses the positive button of the latest dialog and returns the message of the dialog that follows. */
    private String next() {
        AlertDialog before = Screens.dialog();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The dialog shown before the press is kept so that the wait ends only when a different
        // dialog object is showing.
        Screens.waitUntil("the updater's answer", () -> Screens.dialog() != before);
        return shadowOf(Screens.dialog()).getMessage().toString();
    }

    private String check() {
        Screens.click(login, login.getString(R.string.check_updates));
        assertEquals(login.getString(R.string.update_intro), shadowOf(Screens.dialog()).getMessage().toString());
        return next();
    }

    /** A copy of the served update folder, with the manifest changed by the given edit. */
    private File folder(String key, Object value) throws Exception {
        File copy = folder.newFolder();
        for (File file : served.listFiles()) Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
        File manifest = new File(copy, "manifest.json");
        // put replaces the key's value, so for example ("versionCode", 26) changes only that
        // field.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8)).put(key, value);
        Files.write(manifest.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    @Test public void newVersionDownloadsAndIsVerifiedUpToTheArchiveChecks() {
        assertTrue(check().startsWith(login.getString(R.string.update_new, "0.17.0")));
        // The verdict is update_invalid, a blank line, then the exception's simple name and
        // message.
        String verdict = next();
        assertEquals(login.getString(R.string.update_invalid) + "\n\nSecurityException: APK package mismatch", verdict);
    }

    @Test public void aChangedByteIsRefused() throws Exception {
        PanelServer.updateDir = folder("schema", 1);
        File apk = new File(PanelServer.updateDir, "native-pilot-27.apk");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // Flips the lowest bit of the middle byte, for example index 500 of a 1000-byte file, so
        // the size stays the same and the expected refusal is the hash mismatch.
        bytes[bytes.length / 2] ^= 1;
        Files.write(apk.toPath(), bytes);
        // The offer text is not checked here; next() confirms it and returns the verdict.
        check();
        assertEquals(login.getString(R.string.update_invalid) + "\n\nSecurityException: APK hash mismatch", next());
    }

    @Test public void sameVersionIsUpToDate() throws Exception {
        PanelServer.updateDir = folder("versionCode", 26);
        assertEquals(login.getString(R.string.update_current, "0.16.9-audit-candidate-debug"), check());
    }

    @Test public void nothingPublishedOrAForeignManifestIsRefused() throws Exception {
        // This folder has no manifest.json, so PanelServer answers 404, which the app shows as
        // update_unpublished.
        PanelServer.updateDir = folder.newFolder();
        assertEquals(login.getString(R.string.update_unpublished), check());
        // Copies from the remembered served folder, not from the empty one set just above.
        PanelServer.updateDir = folder("packageName", "tv.other.app");
        assertEquals(login.getString(R.string.update_invalid) + "\n\nSecurityException: Package name mismatch", check());
        PanelServer.updateDir = folder("apkUrl", "http://updates.example/apps/updates/android/native-pilot/native-pilot-27.apk");
        assertEquals(login.getString(R.string.update_invalid) + "\n\nSecurityException: Invalid APK HTTPS URL", check());
    }
}
