/*
 * Checks that with nothing saved, the launcher splash opens the phone-number screen and then
 * finishes itself.
 */
package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import th.co.melvidor.TwBoxManager.Register.SenderConfirmTelActivity;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void freshInstallOpensThePhoneNumberScreen() {
        Activity splash = Robolectric.buildActivity(StartAppScreenActivity.class).setup().get();
        // AppDriver.next returns the activity the splash started, and the splash must already be
        // finishing by then.
        Activity next = AppDriver.next();
        assertEquals(SenderConfirmTelActivity.class, next.getClass());
        assertEquals(true, splash.isFinishing());
    }
}
