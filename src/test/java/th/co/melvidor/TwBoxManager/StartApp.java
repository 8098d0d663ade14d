package th.co.melvidor.TwBoxManager;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import parcelserver.ParcelServer;

/**
 * The app's start under its host here (run by the README's start command, not by mvn test):
 * starts the replacement server and points the app at it, saves the phone of -Dstart.phone as a
 * past sign-up leaves it (when given), starts the launcher activity, follows it to the screen it
 * opens, prints that screen and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ParcelServer server = TestApp.startServer();
        lockerstub.Lockers.startAll();
        String phone = System.getProperty("start.phone", "");
        if (!phone.isEmpty()) {
            TestApp.savePhone(phone);
        }
        Robolectric.buildActivity(StartAppScreenActivity.class).setup();
        Activity screen = AppDriver.next();
        File shot = new File("target/start-screen.png");
        AppDriver.screenshot(screen, shot);
        System.out.println("=== screen: " + screen.getClass().getName());
        for (String text : AppDriver.texts(screen)) {
            System.out.println("    " + text);
        }
        System.out.println("=== screenshot: " + shot.getAbsolutePath());
        lockerstub.Lockers.stopAll();
        server.stop();
    }
}
