/*
 * Runs the launcher end to end under Robolectric against PanelServer. Screens.freshPanel runs
 * before each test and Screens.settle after it. The tests cover refusal of empty fields and of a
 * wrong password, a successful sign-in that stores the username and reaches the library endpoint,
 * logout from the settings menu, and retry after the panel goes offline.
 */
package tv.lannerex.nativepilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import panel.PanelServer;

/** Sign in and log out, from the manifest's launcher against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    @Before public void panel() throws Exception { Screens.freshPanel(); }

    @After public void settle() { Screens.settle(); }

    @Test public void signInRefusesMistakesThenOpensTheCatalogWithTheSession() throws Exception {
        Activity login = Screens.launch();
        Screens.waitForText(login, login.getString(R.string.login_message));
        // The fields are read once, in the order field() added them: index 0 is the username and
        // index 1 the password.
        List<EditText> fields = Screens.views(login.getWindow().getDecorView(), EditText.class);
        // Both fields are still empty here, so signIn() stops locally with login_missing.
        Screens.click(login, login.getString(R.string.sign_in));
        Screens.waitForText(login, login.getString(R.string.login_missing));

        fields.get(0).setText("demo");
        fields.get(1).setText("wrong");
        Screens.click(login, login.getString(R.string.sign_in));
        Screens.waitForText(login, login.getString(R.string.login_failed));

        fields.get(1).setText("demo1234");
        Screens.click(login, login.getString(R.string.sign_in));
        Activity catalog = Screens.waitForNext(login);
        assertTrue(catalog instanceof CatalogActivity);
        assertEquals("demo", login.getSharedPreferences("rttv_profile", 0).getString("username", ""));
        // PanelServer records requests as "METHOD path user"; the trailing "demo" shows the
        // library call carried the new session.
        Screens.waitUntil("the catalog's library request", () -> Screens.requests("GET /apps/tv/library-api.php demo") > 0);
    }

    @Test public void logoutReturnsToTheFormAndEndsTheSession() throws Exception {
        Activity catalog = Screens.signIn("demo", "demo1234");
        Screens.click(catalog, "\u2699");
        // The sixth entry of the ⚙ menu, confirmed with the positive button, is the logout path
        // checked here.
        Screens.choose(5);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Activity login = Screens.waitForNext(catalog);
        assertTrue(login instanceof LoginActivity);
        Screens.waitForText(login, login.getString(R.string.login_message));
        assertTrue(PanelServer.requests.contains("GET /apps/tv/logout.php demo"));

        // A fresh launch lands on the form again, so checkSession now gets a 401 and the session
        // really ended on the panel.
        Activity again = Screens.launch();
        Screens.waitForText(again, again.getString(R.string.login_message));
    }

    @Test public void noConnectionOffersRetry() throws Exception {
        // PanelServer.offline is a static flag, so it is cleared before retry, or the retry would
        // fail the same way.
        PanelServer.offline = true;
        Activity login = Screens.launch();
        Screens.waitForText(login, login.getString(R.string.connection_failed));
        PanelServer.offline = false;
        Screens.click(login, login.getString(R.string.retry));
        Screens.waitForText(login, login.getString(R.string.login_message));
    }
}
