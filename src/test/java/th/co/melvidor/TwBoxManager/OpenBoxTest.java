package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import lockerstub.Lockers;
import ng.max.slideview.SlideView;
import parcelserver.ParcelServer;
import parcelserver.Store;
import th.co.melvidor.TwBoxManager.Models.AllStatusBoxLockerModels;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.LockerModel;
import th.co.melvidor.TwBoxManager.Models.ReceiverModel;
import th.co.melvidor.TwBoxManager.OpenBox.OpenLockerActivity;
import th.co.melvidor.TwBoxManager.OpenBox.OpenParcelBoxActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmCancelDeliveryActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmDeliveryActivity;

/**
 * Opening a box over Bluetooth with the locker stand-ins. The screens' packages are instrumented
 * so that their System.currentTimeMillis() follows the looper's clock, as their Handler and
 * SystemClock calls do: their 10 s connection timeout then counts the time the test idles that
 * clock, not the time the host takes to build a screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"th.co.melvidor.TwBoxManager.OpenBox", "th.co.melvidor.TwBoxManager.Receiver"})
public class OpenBoxTest {

    ParcelServer server;

    @Before
    public void serverAndLockers() throws Exception {
        server = TestApp.startServer();
        Lockers.startAll();
    }

    @After
    public void stop() {
        Lockers.stopAll();
        server.stop();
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

    private static void waitForDialog(String text) {
        AppDriver.waitUntil("a dialog: " + text, () -> AppDriver.dialog() != null
                && String.join("\n", AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())).contains(text));
    }

    private Store.Delivery lastDelivery() {
        return server.store().deliveries.get(server.store().deliveries.size() - 1);
    }

    private static Activity confirmAndGoHome(Activity confirm) {
        confirm.findViewById(R.id.btn_confirm_delivery).performClick();
        Activity home = AppDriver.next();
        assertEquals(MainActivity.class, home.getClass());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getIntent().getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        return home;
    }

    @Test
    public void legacyLockerOpensTheChosenBoxAndTheTakeOutIsRecorded() {
        TestApp.signIn("0811111111");
        chosen("TW000000001", "123456", 6, 2, GData.ProcessParcelStatus.TakeOutParcel);
        start(OpenLockerActivity.class);

        Activity confirm = AppDriver.next();
        assertEquals(ConfirmDeliveryActivity.class, confirm.getClass());
        assertEquals(Collections.singletonList(2), Lockers.get("TW000000001").openBoxes());
        assertTrue(AppDriver.texts(confirm).containsAll(Arrays.asList("TW000000001", "2", "สมศักดิ์ มีสุข", "0833333333")));

        confirmAndGoHome(confirm);
        Store.Delivery d = lastDelivery();
        assertEquals(Arrays.asList("TW000000001", 2, "Out", "1", "3", global.LockerOpenDate),
                Arrays.asList(d.lockerCode, d.boxID, d.status, d.userID, d.customerUserId, d.openDate));
        assertNull(server.store().content("TW000000001", 2));
    }

    @Test
    public void encodedLockerOpensTheSlidBoxAndThePutInIsRecorded() {
        TestApp.signIn("0822222222");
        chosen("TW000000003", "111222", 12, 0, GData.ProcessParcelStatus.OpenBox);
        Activity screen = start(OpenParcelBoxActivity.class);
        AppDriver.waitUntil("the locker connected", () -> AppDriver.dialog() == null);
        ((SlideView) screen.findViewById(R.id.openboxID5)).performClick();

        confirmAndGoHome(AppDriver.next());
        assertEquals(Collections.singletonList(5), Lockers.get("TW000000003").openBoxes());
        Store.Delivery d = lastDelivery();
        assertEquals(Arrays.asList("TW000000003", 5, "In", "2", "3", "Owner"),
                Arrays.asList(d.lockerCode, d.boxID, d.status, d.userID, d.customerUserId, d.userType));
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

        waitForDialog("ไม่สามารถเปิดตู้ได้");
        assertEquals(Collections.emptyList(), Lockers.get("TW000000001").openBoxes());
    }

    @Test
    public void noLockerInRangeEndsInTheConnectionProblem() {
        Lockers.get("TW000000001").stop();
        chosen("TW000000001", "123456", 6, 0, GData.ProcessParcelStatus.OpenBox);
        start(OpenParcelBoxActivity.class);

        waitForDialog("การเชื่อมต่อตู้มีปัญหา");
    }
}
