package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parcelserver.ParcelServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    ParcelServer server;

    @Before
    public void startServer() {
        server = TestApp.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInWithASavedPhoneOpensTheMainMenu() {
        MainActivity menu = TestApp.signIn("0811111111");
        assertEquals("0811111111", global.Telnum);
        assertEquals("1", global.id);
        assertEquals("สมชาย", GData.Sender.firstName);
        assertEquals(true, AppDriver.texts(menu).size() > 0);
    }
}
