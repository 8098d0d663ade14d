package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;
import static th.co.melvidor.TwBoxManager.TestApp.server;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import lockerstub.Lockers;
import th.co.melvidor.TwBoxManager.Models.AllStatusBoxLockerModels;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.LockerModel;
import th.co.melvidor.TwBoxManager.Models.ReceiverModel;
import th.co.melvidor.TwBoxManager.OpenBox.OpenLockerActivity;
import th.co.melvidor.TwBoxManager.OpenBox.OpenParcelBoxActivity;
import th.co.melvidor.TwBoxManager.OpenBox.OpenShareBoxActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmCancelDeliveryActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmDeliveryActivity;

/**
 * Rules of opening a box over Bluetooth that the parcel flows (ParcelFlowsTest, encoded lockers but
 * for the take-out) rest on, on the screens those flows lead to: a legacy locker's box opened again
 * on cancel, a wrong password (legacy and encoded), no locker in range or one leaving it. The
 * screens' packages are instrumented so that their System.currentTimeMillis() follows the
 * looper's clock, as their Handler and SystemClock calls do: their 10 s connection timeout then
 * counts the time the test idles that clock, not the time the host takes to build a screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"th.co.melvidor.TwBoxManager.OpenBox", "th.co.melvidor.TwBoxManager.Receiver"})
public class OpenBoxTest {

    @Rule
    public final TestRule freshServer = TestApp.freshServer();

    @Before
    public void lockers() throws Exception {
        Lockers.startAll();
    }

    @After
    public void stop() {
        Lockers.stopAll();
    }

    /** The state the screens that choose a locker and a box leave behind. */
    private static void chosen(String code, String password, int boxes, int box, GData.ProcessParcelStatus status) {
        AllStatusBoxLockerModels locker = new AllStatusBoxLockerModels();
        locker.lockerCode = code;
        locker.lockerActive = "Y";
        locker.userType = "Owner";
        for (int i = 1; i <= boxes; i++) {
            LockerBoxIdModels b = new LockerBoxIdModels();
            b.boxID = String.valueOf(i);
            b.accessID = "0";
            b.authorize = "Owner";
            b.statusBox = "Empty";
            locker.LockerBoxId.add(b);
        }
        GData.ListAllStatusBoxLocker.clear();
        GData.ListAllStatusBoxLocker.add(locker);
        global.LockerCode = code;
        global.LockerPassword = password;
        global.Lockerqtybox = boxes;
        LockerModel.lockerqtybox = boxes;
        global.Locker.boxID = String.valueOf(box);
        GData.Receiver = new ReceiverModel();
        GData.Receiver.id = "3";
        GData.Receiver.telephone = "0833333333";
        GData.Receiver.NameReceive = "สมศักดิ์ มีสุข";
        GData.processParcelStatus = status;
    }

    private static Activity start(Class<? extends Activity> screen) {
        return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @Test
    public void cancelOpensTheBoxAgainAndRecordsNothing() {
        TestApp.signIn("0811111111");
        chosen("TW000000001", "123456", 6, 4, GData.ProcessParcelStatus.InsertParcel);
        int recorded = server.store().deliveries.size();
        Activity confirm = start(ConfirmDeliveryActivity.class);

        confirm.findViewById(R.id.btn_cancel_delivery).performClick();
        assertEquals(ConfirmCancelDeliveryActivity.class, AppDriver.next().getClass());
        assertEquals(MainActivity.class, AppDriver.next().getClass());
        assertEquals(Collections.singletonList(4), Lockers.get("TW000000001").openBoxes());
        assertEquals(recorded, server.store().deliveries.size());
    }

    @Test
    public void wrongPasswordOpensNothing() {
        chosen("TW000000001", "000000", 6, 4, GData.ProcessParcelStatus.InsertParcel);
        start(OpenLockerActivity.class);

        AppDriver.dialogText("ไม่สามารถเปิดตู้ได้");
        assertEquals(Collections.emptyList(), Lockers.get("TW000000001").openBoxes());
    }

    @Test
    public void wrongPasswordOnAnEncodedLockerSaysTheBoxDidNotOpen() {
        chosen("TW000000002", "000000", 24, 4, GData.ProcessParcelStatus.InsertParcel);
        start(OpenLockerActivity.class);

        AppDriver.dialogText("ไม่สามารถเปิดตู้ได้");
        assertEquals(Collections.emptyList(), Lockers.get("TW000000002").openBoxes());
    }

    @Test
    public void aLockerGoneOutOfRangeAfterConnectingEndsInTheConnectionProblem() {
        chosen("TW000000001", "123456", 6, 0, GData.ProcessParcelStatus.OpenBox);
        start(OpenShareBoxActivity.class);
        AppDriver.waitUntil("the locker connected", () -> AppDriver.dialog() == null);

        Lockers.get("TW000000001").stop();
        AppDriver.dialogText("การเชื่อมต่อตู้มีปัญหา");
    }

    @Test
    public void noLockerInRangeEndsInTheConnectionProblem() {
        Lockers.get("TW000000001").stop();
        chosen("TW000000001", "123456", 6, 0, GData.ProcessParcelStatus.OpenBox);
        start(OpenParcelBoxActivity.class);

        AppDriver.dialogText("การเชื่อมต่อตู้มีปัญหา");
    }
}
