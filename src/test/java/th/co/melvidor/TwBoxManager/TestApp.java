package th.co.melvidor.TwBoxManager;

import android.app.Activity;
import android.content.Context;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import parcelserver.ParcelServer;
import parcelserver.Store;

/** Starts the app as tests and the launcher need it: the replacement server, a signed-in phone. */
public final class TestApp {

    /** The server startServer started last (tests reach it by a static import). */
    static ParcelServer server;

    private TestApp() {
    }

    /** A fresh server (seed data) that the app calls from now on; stop it after the test. */
    static ParcelServer startServer() {
        server = ParcelServer.start();
        global.Base_ServerName = "localhost:" + server.port();
        // as the splash rebuilds them, for tests that start on a later screen
        global.Base_url_Navyjone = global.BASE_TWISTER_Navyjone = "https://" + global.Base_ServerName + "/twisterApi/api";
        global.Base_url_Twister_API = global.BASE_TWISTER_URL = "https://" + global.Base_ServerName + "/TwisterLocker/api";
        global.Base_url_TwisterSharebox_API = "https://" + global.Base_ServerName + "/TwisterSharebox/api";
        return server;
    }

    /** As a @Rule: each test gets a fresh server (startServer), reached as TestApp.server and stopped after it. */
    static TestRule freshServer() {
        return new ExternalResource() {
            @Override
            protected void before() {
                startServer();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** Saves the phone's user in SenderPreferences as a finished sign-up leaves it. */
    static void savePhone(String phone) {
        Store.User u = server.store().userByTel(phone);
        if (u == null) {
            throw new AssertionError(phone + " is no user of the server");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(global.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(global.KEY_Id, u.id)
                .putString(global.KEY_Telephone, u.telephone)
                .putString(global.KEY_FirstName, u.firstName)
                .putString(global.KEY_LastName, u.lastName)
                .putBoolean(global.KEY_Remember, true)
                .commit();
    }

    /** Saves the phone, starts the app and follows the splash to the main menu. */
    static MainActivity signIn(String phone) {
        savePhone(phone);
        Robolectric.buildActivity(StartAppScreenActivity.class).setup();
        Activity next = AppDriver.next();
        if (!(next instanceof MainActivity)) {
            throw new AssertionError("the splash opened " + next.getClass().getName());
        }
        return (MainActivity) next;
    }
}
