/*
 * Runs the parcel jobs end to end from the main menu: the box status of my lockers, sending a
 * parcel by the receiver's phone and the locker's QR code, sending to a locker of more than 20
 * boxes through a grid, putting a parcel in a chosen box, taking one out, and cancelling. Each
 * test starts with the locker stubs running and the camera cleared, and moves through the app with
 * next(), which checks the class of each screen reached. Each ends by checking what the stubs
 * report open (open) and what deliveries the server's Store holds, read while synchronized on the
 * store. confirmDelivery keeps the main menu it reaches in the static home field, so a second flow
 * in the same test starts from there. tearDown puts global.Feature back to 1, because one test
 * sets it to 0.
 */
package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.melvidor.TwBoxManager.TestApp.server;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import camera.PhoneCamera;
import lockerstub.Lockers;
import ng.max.slideview.SlideView;
import parcelserver.Store;
import th.co.melvidor.TwBoxManager.LockerActivity.LockerStatus.ListLockerStatusActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.LockerStatus.LockerStatusActivity;
import th.co.melvidor.TwBoxManager.OpenBox.ListWillOpenLockerActivity;
import th.co.melvidor.TwBoxManager.OpenBox.OpenLockerActivity;
import th.co.melvidor.TwBoxManager.OpenBox.OpenParcelBoxActivity;
import th.co.melvidor.TwBoxManager.OpenBox.OpenShareBoxActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmCancelDeliveryActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmDeliveryActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmReceiverActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmReceiverByTelActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmReceiverByTelQRCodeActivity;
import th.co.melvidor.TwBoxManager.ScanQRcode.ScanQRcodeActivity;
import th.co.melvidor.TwBoxManager.Sender.TakeOutParcelActivity;

/** Box status and the parcel flows, from the main menu, with the server, the lockers and the camera. */
@RunWith(RobolectricTestRunner.class)
public class ParcelFlowsTest {

    /**
     * Each test gets a server built fresh by TestApp.freshServer, so deliveries added in one test
     * are not seen by another.
     */
    @Rule
    public final TestRule freshServer = TestApp.freshServer();

    @Before
    public void setUp() throws Exception {
        // Starts every locker stub before each test; tearDown stops them.
        Lockers.startAll();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Clears the camera so a scanner cannot read a code left from an earlier test.
        PhoneCamera.clear();
    }

    @After
    public void tearDown() {
        // global.Feature is static and one test sets it to 0; putting 1 back keeps that choice out
        // of later tests.
        global.Feature = 1;
        PhoneCamera.clear();
        Lockers.stopAll();
    }

    // ---- what a person does

    /** Follows the app to its next screen and checks which one it is. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Class<T> screen) {
        // Fails at once naming the expected class if the app went elsewhere; the cast below holds
        // because the class was just checked equal.
        Activity a = AppDriver.next();
        assertEquals(screen, a.getClass());
        return (T) a;
    }

    /** The scanner the caller opened sees the QR code and hands its text back to the caller. */
    private static void scan(Activity caller, String code) {
        // The caller must already have started the scanner; it shows the prompt to scan the
        // locker's code.
        Activity scanner = next(ScanQRcodeActivity.class);
        assertTrue(AppDriver.texts(scanner).contains("กรุณาสแกนคิวอาร์โค้ดที่ตู้"));
        // Shows the code, waits for the scanner to finish, clears the camera, then gives the
        // scanner's result to the caller with the scanner's own intent as the request.
        QrCode.show(code);
        AppDriver.waitUntil("the scan", scanner::isFinishing);
        PhoneCamera.clear();
        shadowOf(caller).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Types the receiver's phone, confirms and scans the locker. */
    private static void receiver(Activity screen, String phone, String lockerCode) {
        ((EditText) screen.findViewById(R.id.editText_Tel)).setText(phone);
        // Confirming starts the scanner, which scan then completes with the locker's code.
        screen.findViewById(R.id.btn_Confirm).performClick();
        scan(screen, lockerCode);
    }

    private static String message(String text) {
        // Returns all the text of the dialog found by that text and dismisses it, so the same
        // screen can be tried again.
        String all = AppDriver.dialogText(text);
        AppDriver.dialog().dismiss();
        return all;
    }

    private static ListView filled(Activity screen, int id) {
        ListView list = screen.findViewById(id);
        // The list may start empty; waits until it has an adapter with at least one row.
        AppDriver.waitUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static View row(AdapterView<?> list, int position) {
        // Builds the row from the adapter with no view to recycle, rather than finding it on
        // screen, so its texts and clicks come from the adapter's getView.
        return list.getAdapter().getView(position, null, list);
    }

    /** My lockers (locker status), then the status of the one at position. */
    private static LockerStatusActivity lockerStatus(MainActivity main, int position) {
        main.findViewById(R.id.btn_locker_status).performClick();
        ListLockerStatusActivity mine = next(ListLockerStatusActivity.class);
        // Clicks the locker at that list position; its status screen is what comes next.
        row(filled(mine, R.id.list), position).performClick();
        return next(LockerStatusActivity.class);
    }

    /** A box of the locker status: its manage screen. */
    private static TakeOutParcelActivity manage(LockerStatusActivity status, int box) {
        ListView boxes = filled(status, R.id.lv_twisterBox);
        // Boxes are numbered from 1 and list positions from 0, so box 3 is position 2; the click
        // passes no view and the position as id.
        boxes.performItemClick(null, box - 1, box - 1);
        return next(TakeOutParcelActivity.class);
    }

    /** The main menu that the last confirm came home to. */
    private static MainActivity home;

    /** Confirms on the screen the opening leads to, which goes home as a new task; gives what it showed. */
    private static List<String> confirmDelivery() {
        // Reads the confirm screen's texts before confirming, as that screen is left behind once
        // the main menu starts.
        ConfirmDeliveryActivity confirm = next(ConfirmDeliveryActivity.class);
        List<String> shown = AppDriver.texts(confirm);
        confirm.findViewById(R.id.btn_confirm_delivery).performClick();
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        home = next(MainActivity.class);
        // Masks both flags, so the check fails if either is missing: with only NEW_TASK set, the
        // masked value is not equal to newTask.
        assertEquals(newTask, home.getIntent().getFlags() & newTask);
        return shown;
    }

    private static void waitConnected() {
        // Treats the absence of any dialog as the locker being connected.
        AppDriver.waitUntil("the locker connected", () -> AppDriver.dialog() == null);
    }

    /** No dialog of the flow showed the text. */
    private static void neverShown(String text) {
        // Goes through every dialog shown during the test, dismissed ones included, checking the
        // texts of its window.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(text, AppDriver.texts(d.getWindow().getDecorView()).toString().contains(text));
        }
    }

    // ---- what the server and the locker hold

    private String receiverIn(String lockerCode, int box) {
        // Reads under the store's lock; content gives the delivery in that box or null, and null
        // means the box is empty.
        synchronized (server.store()) {
            Store.Delivery d = server.store().content(lockerCode, box);
            return d == null ? null : d.customerUserId;
        }
    }

    private Store.Delivery lastDelivery() {
        synchronized (server.store()) {
            // The last delivery added, which the flows under test append when they record one.
            return server.store().deliveries.get(server.store().deliveries.size() - 1);
        }
    }

    /** A parcel put in earlier (by user 2, for user 4). */
    private void putIn(String lockerCode, int box, String sentby) {
        // A delivery with status "In", sender "2" and receiver "4", added under the store's lock.
        Store.Delivery d = new Store.Delivery();
        d.lockerCode = lockerCode;
        d.boxID = box;
        d.status = "In";
        d.userID = "2";
        d.customerUserId = "4";
        d.createdDate = d.openDate = "2026-12-17T08:00:00";
        d.transnumDelivery = "TN0100";
        d.sentby = sentby;
        synchronized (server.store()) {
            server.store().deliveries.add(d);
        }
    }

    private List<Integer> open(String lockerCode) {
        // What the stub for that locker reports as open boxes.
        return Lockers.get(lockerCode).openBoxes();
    }

    // ---- the jobs

    @Test
    public void myLockersAndEachBoxOfOne_noneForWhoHasNoLocker() {
        // Box 4 of the first locker gets a parcel with sentby "Goods", which appears below as the
        // fourth row.
        putIn("TW000000001", 4, "Goods");
        MainActivity main = TestApp.signIn("0811111111");
        main.findViewById(R.id.btn_locker_status).performClick();
        ListLockerStatusActivity mine = next(ListLockerStatusActivity.class);
        ListView lockers = filled(mine, R.id.list);
        // The signed-in user sees one locker, whose row texts come in order: first "1", then the
        // name, then the comma-joined address.
        assertEquals(1, lockers.getAdapter().getCount());
        assertEquals(Arrays.asList("1", "ตู้หน้าบ้าน", "99/1,สุขุมวิท 21,กรุงเทพฯ,ไทย,10110"), AppDriver.texts(row(lockers, 0)));

        row(lockers, 0).performClick();
        LockerStatusActivity status = next(LockerStatusActivity.class);
        ListView boxes = filled(status, R.id.lv_twisterBox);
        assertTrue(AppDriver.texts(status).contains("TW000000001"));
        // One row per box, six in all; row 0 is empty and row 1 holds a parcel, told apart also by
        // the drawable each row's picture came from.
        assertEquals(6, boxes.getAdapter().getCount());
        assertEquals(Collections.singletonList("ช่อง1: ว่าง"), AppDriver.texts(row(boxes, 0)));
        assertEquals(Arrays.asList("ช่อง2: พัสดุถึง มานี มีนา", "มานี มีนา", "เบอร์โทรติดต่อ: 0833333333",
                "นำเข้าตู้เมื่อ: 2026-12-15 09:30:00"), AppDriver.texts(row(boxes, 1)));
        // The box put in with sentby "Goods" gets a different first line from box 2's.
        assertEquals("ช่อง4: สินค้าถึง ปิติ ชูใจ", AppDriver.texts(row(boxes, 3)).get(0));
        assertEquals(R.drawable.tw04_statusbox_empty, picture(row(boxes, 0)));
        assertEquals(R.drawable.tw04_statusbox_full, picture(row(boxes, 1)));

        // A user with no locker still reaches the list screen, which then shows a dialog instead
        // of rows.
        TestApp.signIn("0833333333").findViewById(R.id.btn_locker_status).performClick();
        next(ListLockerStatusActivity.class);
        message("ไม่มีตู้ที่รองรับ");
    }

    private static int picture(View row) {
        // getCreatedFromResId gives the resource the box picture was loaded from, compared with
        // the empty and full pictures.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_box)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sendAParcel_refusesAReceiverNotSubscribedAtTheLocker() {
        MainActivity main = TestApp.signIn("0822222222");
        main.findViewById(R.id.btn_send_parcel).performClick();
        ConfirmReceiverByTelQRCodeActivity tel = next(ConfirmReceiverByTelQRCodeActivity.class);

        // Two refusals on the same phone screen: a receiver not subscribed at this locker, whose
        // message includes the number, and a number with no app account; each dialog is dismissed
        // before the next try.
        receiver(tel, "0833333333", "TW000000002");
        assertTrue(message("ยังไม่ได้สมัครใช้บริการรับฝากของที่นี่").contains("0833333333"));
        receiver(tel, "0855555555", "TW000000002");
        message("หมายเลขโทรศัพท์ 0855555555 ยังไม่ได้ลงทะเบียนแอปพลิเคชั่น");

        // A receiver subscribed at the locker leads on to the box screen, once the locker has
        // connected.
        receiver(tel, "0844444444", "TW000000002");
        OpenParcelBoxActivity boxes = next(OpenParcelBoxActivity.class);
        waitConnected();
        ((SlideView) boxes.findViewById(R.id.openboxID1)).performClick();
        confirmDelivery();
        // Only box 1 opened, and the server recorded it as "In" from user "2" to user "4" with
        // user type "Owner".
        assertEquals(Collections.singletonList(1), open("TW000000002"));
        assertEquals("4", receiverIn("TW000000002", 1));
        Store.Delivery d = lastDelivery();
        assertEquals(Arrays.asList("TW000000002", 1, "In", "2", "4", "Owner"),
                Arrays.asList(d.lockerCode, d.boxID, d.status, d.userID, d.customerUserId, d.userType));
    }

    @Test
    public void sendAParcelToALockerOfMoreThan20Boxes_thenAnotherToAnotherReceiver() {
        // Box 21 is filled first, so choosing it later must be refused.
        putIn("TW000000002", 21, "other");
        MainActivity main = TestApp.signIn("0844444444");
        main.findViewById(R.id.btn_send_parcel_more20).performClick();
        receiver(next(ConfirmReceiverByTelQRCodeActivity.class), "0811111111", "TW000000002");

        ListWillOpenLockerActivity list = next(ListWillOpenLockerActivity.class);
        AdapterView<?> grid = list.findViewById(R.id.gridview);
        // The grid shows all 24 boxes once loaded; position 20 is box 21, which is full and only
        // gives a message, and position 21 is box 22, which opens.
        AppDriver.waitUntil("the boxes", () -> grid.getAdapter().getCount() == 24);
        grid.performItemClick(null, 20, 20);
        message(list.getString(R.string.ThisBoxIsFull));
        grid.performItemClick(null, 21, 21);
        next(OpenLockerActivity.class);
        confirmDelivery();
        assertEquals(Collections.singletonList(22), open("TW000000002"));
        assertEquals("1", receiverIn("TW000000002", 22));

        // The main menu kept by confirmDelivery starts the second send without signing in again.
        home.findViewById(R.id.btn_send_parcel_more20).performClick();
        receiver(next(ConfirmReceiverByTelQRCodeActivity.class), "0822222222", "TW000000002");
        AdapterView<?> again = next(ListWillOpenLockerActivity.class).findViewById(R.id.gridview);
        AppDriver.waitUntil("the boxes", () -> again.getAdapter().getCount() == 24);
        // Position 22 is box 23: box 22 keeps the first receiver and box 23 gets the second.
        again.performItemClick(null, 22, 22);
        next(OpenLockerActivity.class);
        confirmDelivery();
        assertEquals("1", receiverIn("TW000000002", 22));
        assertEquals("2", receiverIn("TW000000002", 23));
    }

    @Test
    public void putAParcelInAChosenBox_theLockerScannedMustBeThatOne() {
        MainActivity main = TestApp.signIn("0822222222");
        TakeOutParcelActivity box = manage(lockerStatus(main, 0), 3);
        // Box 3 is empty, so the take-out button is hidden.
        assertEquals(View.INVISIBLE, box.findViewById(R.id.btn_TakeOutParcel).getVisibility());
        box.findViewById(R.id.btn_InsertParcel).performClick();
        ConfirmReceiverByTelQRCodeActivity tel = next(ConfirmReceiverByTelQRCodeActivity.class);

        // The box belongs to TW000000002, so scanning another locker gives the
        // text_plsScanQRCorrect message and scanning the right one goes on to open box 3.
        receiver(tel, "0844444444", "TW000000003");
        message(tel.getString(R.string.text_plsScanQRCorrect));
        receiver(tel, "0844444444", "TW000000002");
        next(OpenLockerActivity.class);
        confirmDelivery();
        assertEquals(Collections.singletonList(3), open("TW000000002"));
        assertEquals("4", receiverIn("TW000000002", 3));
    }

    @Test
    public void takeAParcelOut() {
        MainActivity main = TestApp.signIn("0811111111");
        TakeOutParcelActivity box = manage(lockerStatus(main, 0), 2);
        // The manage screen names the box, the locker code and the parcel's receiver.
        assertTrue(AppDriver.texts(box).containsAll(Arrays.asList("ช่องที่ 2", "จัดการพัสดุตู้ TW000000001", "มานี มีนา")));
        box.findViewById(R.id.btn_TakeOutParcel).performClick();
        scan(box, "TW000000001");
        next(OpenLockerActivity.class);
        // The confirm screen shows the locker, the box, the receiver's name and phone.
        assertTrue(confirmDelivery().containsAll(Arrays.asList("TW000000001", "2", "มานี มีนา", "0833333333")));
        assertEquals(Collections.singletonList(2), open("TW000000001"));
        // Box 2 is empty afterwards, and the last delivery is "Out" for user "1" to "3", with
        // openDate equal to global.LockerOpenDate.
        assertNull(receiverIn("TW000000001", 2));
        Store.Delivery d = lastDelivery();
        assertEquals(Arrays.asList("TW000000001", 2, "Out", "1", "3", global.LockerOpenDate),
                Arrays.asList(d.lockerCode, d.boxID, d.status, d.userID, d.customerUserId, d.openDate));
    }

    @Test
    public void cancelADeliveryOpensTheBoxAgainAndRecordsNothing() {
        // Counts the deliveries first, so the check at the end proves cancelling added none.
        int records = server.store().deliveries.size();
        MainActivity main = TestApp.signIn("0822222222");
        main.findViewById(R.id.btn_send_parcel).performClick();
        receiver(next(ConfirmReceiverByTelQRCodeActivity.class), "0844444444", "TW000000002");
        OpenParcelBoxActivity boxes = next(OpenParcelBoxActivity.class);
        waitConnected();
        ((SlideView) boxes.findViewById(R.id.openboxID2)).performClick();
        ConfirmDeliveryActivity confirm = next(ConfirmDeliveryActivity.class);
        // Closes box 2 on the stub as a person would; cancelling must then open it again without
        // any connection-problem dialog and record nothing.
        Lockers.get("TW000000002").close(2);

        confirm.findViewById(R.id.btn_cancel_delivery).performClick();
        next(ConfirmCancelDeliveryActivity.class);
        next(MainActivity.class);
        neverShown("การเชื่อมต่อตู้มีปัญหา");
        assertEquals(Collections.singletonList(2), open("TW000000002"));
        assertEquals(records, server.store().deliveries.size());
        assertNull(receiverIn("TW000000002", 2));
    }

    @Test
    public void withTheOtherVariantTheReceiverIsAnAppUserAndALegacyLockerOpensASlidBox() {
        // Feature 0 selects the other variant: a plain phone screen, then a screen confirming who
        // the receiver is, before the scan.
        global.Feature = 0;
        MainActivity main = TestApp.signIn("0811111111");
        main.findViewById(R.id.btn_send_parcel).performClick();
        ConfirmReceiverByTelActivity tel = next(ConfirmReceiverByTelActivity.class);
        ((EditText) tel.findViewById(R.id.editText_Tel)).setText("0833333333");
        tel.findViewById(R.id.btn_Confirm).performClick();

        ConfirmReceiverActivity who = next(ConfirmReceiverActivity.class);
        assertTrue(AppDriver.texts(who).contains("มานี มีนา"));
        who.findViewById(R.id.btn_Confirm).performClick();
        scan(who, "TW000000001");
        OpenShareBoxActivity boxes = next(OpenShareBoxActivity.class);
        waitConnected();
        // The legacy locker has six boxes, so box 7's layout is gone; box 2 holds a parcel, so its
        // slide control is disabled.
        assertEquals(View.GONE, boxes.findViewById(R.id.layout_BoxID7).getVisibility());
        assertFalse("box 2 holds a parcel", boxes.findViewById(R.id.openboxID2).isEnabled());
        ((SlideView) boxes.findViewById(R.id.openboxID3)).performClick();
        confirmDelivery();
        assertEquals(Collections.singletonList(3), open("TW000000001"));
        // Box 3 now holds a parcel for user "3".
        assertEquals("3", receiverIn("TW000000001", 3));
    }
}
