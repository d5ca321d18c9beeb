package tv.lannerex.nativepilot;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import panel.PanelServer;

/**
 * The start command (see README): starts the stand-in panel, launches the manifest's launcher
 * activity with the MAIN/LAUNCHER intent as Android would, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test public void start() throws Exception {
        PanelServer.start();
        Activity screen = Screens.launch();
        String checking = screen.getString(R.string.checking_session);
        Screens.waitUntil("the session check", () -> Screens.find(screen.getWindow().getDecorView(), checking) == null);
        System.out.println(screen.getClass().getSimpleName() + ": " + Screens.texts(screen.getWindow().getDecorView()));
    }
}
