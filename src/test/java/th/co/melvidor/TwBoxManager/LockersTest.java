/*
 * Drives the locker-management screens under Robolectric against a server rebuilt for each test,
 * signing in by phone number and clicking through the locker menu, the add and edit screens and
 * the map picker, then checking both the screens and the server's Store. A screen started for a
 * result is wrapped in Child: it starts the intent the click produced and, on back(), feeds the
 * finished screen's result code and data to the caller as the system would. QR scans go through
 * QrCode.show and PhoneCamera, which are cleared after each scan and in tearDown so no code is
 * left for a later scanner. Small helpers read and write TextViews by id and find list rows by the
 * text they show.
 */
package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.melvidor.TwBoxManager.TestApp.server;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import camera.PhoneCamera;
import parcelserver.Store;
import th.co.melvidor.TwBoxManager.LockerActivity.AddLocker.AddlockerMappingActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.EditLocker.EditlockerMappingActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.EditLocker.ListEdit_locker;
import th.co.melvidor.TwBoxManager.LockerActivity.LockerMenuActivity;

/** Managing my lockers from the main menu: add (by registration card or ShareBox card), edit, remove users. */
@RunWith(RobolectricTestRunner.class)
public class LockersTest {

    /**
     * TestApp.freshServer gives each test its own server state, so lockers and mappings changed in
     * one test do not reach another.
     */
    @Rule
    public final TestRule freshServer = TestApp.freshServer();

    @Before
    public void setUp() {
        // Grants camera, location and Bluetooth on the application's shadow up front, so the
        // scanner and map screens find them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    @After
    public void tearDown() {
        // Clears any QR code left on the simulated camera, so the next test's scanner cannot read
        // it.
        PhoneCamera.clear();
    }

    @Test
    public void addALockerByItsCard_refusingAWrongRegistryCodeAndALockerIHave() {
        Activity menu = lockerMenu("0833333333");
        // Opens the scanner and closes it with its own close button; back() still hands its result
        // to the menu, which must then show no dialog.
        Child closed = new Child(menu, R.id.addLockerButton);
        closed.screen.findViewById(R.id.close).performClick();
        closed.back();
        assertNull("closing the scanner hands back nothing to check", AppDriver.dialog());
        Child scanner = new Child(menu, R.id.addLockerButton);
        assertTrue(AppDriver.texts(scanner.screen).contains("กรุณาสแกนคิวอาร์โค้ดบัตรลงทะเบียน"));
        // A registration code that does not match the card is refused with a dialog; closeDialog
        // returns its text and dismisses it, so the next scan starts with no dialog showing.
        scanner.sees("TW000000004,RG9999");
        assertTrue(closeDialog().contains("คิวอาร์โค้ดไม่ถูกต้อง"));

        // The matching pair starts the add screen for that locker, whose header ends with the
        // locker code taken from before the comma.
        scan(menu, "TW000000004,RG0004");
        Activity add = AppDriver.next();
        assertEquals(AddlockerMappingActivity.class, add.getClass());
        assertTrue(text(add, R.id.AddlockerH).endsWith("TW000000004"));
        setText(add, R.id.addlockernameEditText, "ตู้หน้าร้าน");
        Child map = new Child(add, R.id.addlocationbtn);
        // Taps 40 px right of and 60 px above the map's centre; screen y grows downward, so a
        // negative dy is north, which the check below reads as a larger latitude and longitude.
        tapMap(map.screen, 40, -60);
        // The map screen shows the point as latitude and longitude split by a comma and a newline,
        // so splitting on ",\n" gives [lat, lon].
        String[] point = text(map.screen, R.id.latlng).split(",\n");
        assertTrue(Double.parseDouble(point[0]) > 13.7563 && Double.parseDouble(point[1]) > 100.5018); // up right of Bangkok
        String[] address = {"5/1", "ลาดพร้าว", "กรุงเทพฯ", "ไทย", "10900"};
        int[] fields = {R.id.mapaddressEditText, R.id.mapstreetEditText, R.id.mapcityEditText, R.id.mapcountryEditText, R.id.mapzipEditText};
        // Fields and values share an index, so field i of the map screen gets address[i], in the
        // same order the add screen's fields are checked below.
        for (int i = 0; i < fields.length; i++) {
            setText(map.screen, fields[i], address[i]);
        }
        // Saving the map screen and handing its result back must copy the point into lblLat and
        // lblLon exactly as the map showed it, and the five address parts into the add screen's
        // fields.
        map.screen.findViewById(R.id.regButton).performClick();
        map.back();
        assertEquals(Arrays.asList(point), Arrays.asList(text(add, R.id.lblLat), text(add, R.id.lblLon)));
        int[] shown = {R.id.addlockeraddressEditText, R.id.addlockerstreetEditText, R.id.addlockercityEditText, R.id.addlockercountryEditText, R.id.addlockerzipEditText};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(address[i], text(add, shown[i]));
        }
        assertEquals("ตู้หน้าร้าน", text(add, R.id.addlockernameEditText));
        // Saving the add screen goes back to the main menu with a toast.
        add.findViewById(R.id.regButton).performClick();
        assertEquals(MainActivity.class, AppDriver.next().getClass());
        assertEquals("เพิ่มตู้เรียบร้อยแล้ว", ShadowToast.getTextOfLatestToast());

        // The server keeps the five address parts joined by commas, and coordinates equal, within
        // 1e-9, to the shown text parsed back to doubles.
        Store.Locker l = server.store().locker("TW000000004");
        assertEquals("ตู้หน้าร้าน", l.lockerName);
        assertEquals(String.join(",", address), l.lockerAddress);
        assertEquals(Double.parseDouble(point[0]), l.lockerLat, 1e-9);
        assertEquals(Double.parseDouble(point[1]), l.lockerLon, 1e-9);
        assertNotNull(server.store().mapping("4", "3"));

        // my only locker: edit opens it at once
        menu = lockerMenu("0833333333");
        Activity edit = openEdit(menu);
        assertEquals(EditlockerMappingActivity.class, edit.getClass());
        assertEquals("ตู้หน้าร้าน", text(edit, R.id.namelocker));
        assertEquals("ลาดพร้าว", text(edit, R.id.editlockerstreetEditText));
        // Back from the edit screen lands on the menu again, which is reused to scan the same
        // card; a user who already has that locker gets a dialog instead of a second add screen.
        assertEquals(LockerMenuActivity.class, AppDriver.backKey(edit).getClass());
        scan(menu, "TW000000004,RG0004");
        assertTrue(closeDialog().contains("คุณมีตู้นี้อยู่แล้ว"));
    }

    @Test
    public void aCondoAdminAddsACardLockerThroughShareBox() {
        Activity menu = lockerMenu("0822222222");
        scan(menu, "TW000000005,RG0005");
        Activity add = AppDriver.next();
        setText(add, R.id.addlockernameEditText, "ตู้การ์ดล็อบบี้");
        add.findViewById(R.id.regButton).performClick();
        // Saving with no address marks the address field with an error and does not leave the add
        // screen, which is why the same screen is used after the map step.
        assertEquals("กรุณากรอกข้อมูล", String.valueOf(((TextView) add.findViewById(R.id.addlockeraddressEditText)).getError()));
        Child map = new Child(add, R.id.addlocationbtn);
        // Tapping the exact centre is enough here: only that a point is chosen matters, and every
        // address field gets "1" so none is empty.
        tapMap(map.screen, 0, 0);
        for (int id : new int[]{R.id.mapaddressEditText, R.id.mapstreetEditText, R.id.mapcityEditText, R.id.mapcountryEditText, R.id.mapzipEditText}) {
            setText(map.screen, id, "1");
        }
        map.screen.findViewById(R.id.regButton).performClick();
        map.back();
        add.findViewById(R.id.regButton).performClick();
        assertEquals(MainActivity.class, AppDriver.next().getClass());
        assertEquals("เพิ่มตู้เรียบร้อยแล้ว", ShadowToast.getTextOfLatestToast());
        assertNotNull(server.store().mapping("5", "2"));
        assertEquals("ตู้การ์ดล็อบบี้", server.store().locker("TW000000005").lockerName);
    }

    @Test
    public void theShareBoxRefusesACardItDoesNotKnow_aUserWhoAdministersNoCondo_andAPhoneWithoutTheApp() {
        // saveCard skips the map screen, so the address a map screen leaves in global is set by
        // hand first, in the same comma-joined five-part form.
        global.lockerAddress = "1,พระราม 9,กรุงเทพฯ,ไทย,10310"; // as the map screen leaves it
        // Three refusals in turn: a registration card the server does not know, a user who
        // administers no condo, and a phone number with no app account.
        assertTrue(saveCard("0822222222", "TW000000005,CARD9999").contains("ไม่พบบัตรลงทะเบียนนี้"));
        assertTrue(saveCard("0811111111", "TW000000005,RG0005").contains("คุณยังไม่ได้ลงทะเบียนเป็นผู้ดูแลระบบ"));
        assertTrue(saveCard("0855555555", "TW000000005,RG0005").contains("ผู้ใช้ยังไม่ได้ลงทะเบียนแอปพลิเคชั่น"));
        // None of the refused saves added a mapping; the fresh server's four are still all there.
        assertEquals(4, server.store().mappings.size());
    }

    @Test
    public void editALockerChosenFromMyList_nameAddressAndMapPoint() {
        // This user has two lockers, so edit opens the list rather than a locker.
        Activity list = openEdit(lockerMenu("0822222222"));
        assertEquals(ListEdit_locker.class, list.getClass());
        // Rows appear only once the list is filled, so waitUntil polls until both are shown before
        // one is clicked.
        AppDriver.waitUntil("my two lockers", () -> row(list, "ตู้คอนโดเอ") != null && row(list, "ตู้สำนักงาน") != null);
        row(list, "ตู้สำนักงาน").performClick();
        Activity edit = AppDriver.next();
        assertEquals("สีลม", text(edit, R.id.editlockerstreetEditText));
        setText(edit, R.id.namelocker, "ออฟฟิศสาทร");
        String[] address = {"99", "สาทร", "กรุงเทพฯ", "ไทย", "10120"};
        int[] fields = {R.id.editlockeraddressEditText, R.id.editlockerstreetEditText, R.id.editlockercityEditText, R.id.editlockercountryEditText, R.id.editlockerzipEditText};
        for (int i = 0; i < fields.length; i++) {
            setText(edit, fields[i], address[i]);
        }
        Child map = new Child(edit, R.id.editlocationbtn);
        // Taps 80 px left of and 50 px below the centre; the marker's window shows the locker's
        // stored address, not the one just typed.
        tapMap(map.screen, -80, 50);
        assertTrue(AppDriver.texts(map.screen).contains("88,สีลม,กรุงเทพฯ,ไทย,10500")); // the marker's info window
        map.screen.findViewById(R.id.regButton).performClick();
        map.back();
        // The edit screen shows the chosen point in elocation as "lat,\nlon", the same form as the
        // map screen.
        String[] point = text(edit, R.id.elocation).split(",\n");
        assertTrue(Double.parseDouble(point[0]) < 13.7244 && Double.parseDouble(point[1]) < 100.53); // down left of it
        // Saving goes back to the list; the server then holds the typed address, not the stored
        // one the map showed, together with the map point.
        edit.findViewById(R.id.regButton).performClick();
        assertEquals(ListEdit_locker.class, AppDriver.next().getClass());

        Store.Locker l = server.store().locker("TW000000003");
        assertEquals("ออฟฟิศสาทร", l.lockerName);
        assertEquals(String.join(",", address), l.lockerAddress);
        assertEquals(Double.parseDouble(point[0]), l.lockerLat, 1e-9);
        assertEquals(Double.parseDouble(point[1]), l.lockerLon, 1e-9);
    }

    @Test
    public void removeAUserFromMyLocker_thenLeaveItMyselfAfterConfirming() {
        Activity list = openEdit(lockerMenu("0822222222"));
        AppDriver.waitUntil("my lockers", () -> row(list, "ตู้สำนักงาน") != null);
        row(list, "ตู้สำนักงาน").performClick();
        Activity edit = AppDriver.next();
        AppDriver.waitUntil("the locker's two users", () -> row(edit, "ปิติ ชูใจ") != null && row(edit, "สมหญิง รักงาน") != null);
        // Ticks that user's checkbox in the row; delete then starts the edit screen again as a new
        // activity, which no longer lists that user.
        row(edit, "ปิติ ชูใจ").findViewById(R.id.ch_user1).performClick();
        edit.findViewById(R.id.delete).performClick();
        Activity reloaded = AppDriver.next();
        AppDriver.waitUntil("the users left", () -> row(reloaded, "สมหญิง รักงาน") != null);
        assertNull(row(reloaded, "ปิติ ชูใจ"));
        assertNull(server.store().mapping("3", "4"));

        // Ticking oneself asks for confirmation first; per the existing labels the positive button
        // cancels and the negative one confirms, so after the first answer the mapping must still
        // exist.
        row(reloaded, "สมหญิง รักงาน").findViewById(R.id.ch_user1).performClick();
        reloaded.findViewById(R.id.delete).performClick();
        assertTrue(AppDriver.dialogText().contains("ท่านเลือกลบตัวเองออกจากตู้นี้"));
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // ยกเลิก
        assertNotNull(server.store().mapping("3", "2"));
        // The tick is still set, so delete alone reopens the confirmation; the dialog may come
        // later, hence the wait.
        reloaded.findViewById(R.id.delete).performClick();
        AppDriver.waitUntil("the confirmation", () -> AppDriver.dialog() != null);
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // ตกลง
        // Leaving one's own locker goes back to the list, which now shows only the other locker.
        Activity after = AppDriver.next();
        assertEquals(ListEdit_locker.class, after.getClass());
        assertNull(server.store().mapping("3", "2"));
        AppDriver.waitUntil("my one locker left", () -> row(after, "ตู้คอนโดเอ") != null);
        assertNull(row(after, "ตู้สำนักงาน"));
    }

    @Test
    public void removeAUserAfterAnotherUserRemovedMe() {
        Activity list = openEdit(lockerMenu("0822222222"));
        AppDriver.waitUntil("my lockers", () -> row(list, "ตู้สำนักงาน") != null);
        // Removing the mapping straight from the store while the list is open stands for another
        // user's action; the screens still show the locker as before.
        server.store().mappings.remove(server.store().mapping("3", "2")); // the other user takes me off the locker
        row(list, "ตู้สำนักงาน").performClick();
        Activity edit = AppDriver.next();
        AppDriver.waitUntil("the user left", () -> row(edit, "ปิติ ชูใจ") != null);
        row(edit, "ปิติ ชูใจ").findViewById(R.id.ch_user1).performClick();
        // Deleting another user still works after that and stays on the edit screen, and that
        // user's mapping is gone.
        edit.findViewById(R.id.delete).performClick();
        assertEquals(EditlockerMappingActivity.class, AppDriver.next().getClass());
        assertNull(server.store().mapping("3", "4"));
    }

    /** Signs in and opens "my lockers" from the main menu. */
    private static Activity lockerMenu(String phone) {
        // TestApp.signIn returns the main menu, whose locker button must open LockerMenuActivity.
        TestApp.signIn(phone).findViewById(R.id.btn_locker_menu).performClick();
        Activity menu = AppDriver.next();
        assertEquals(LockerMenuActivity.class, menu.getClass());
        return menu;
    }

    /**
     * Returns whichever screen edit leads to: the list, or the locker itself when the user has
     * just one.
     */
    private static Activity openEdit(Activity menu) {
        menu.findViewById(R.id.editLockerButton).performClick();
        return AppDriver.next();
    }

    private static void scan(Activity menu, String qr) {
        // Goes through a Child, so the scanned text comes back to the menu as a result, as after a
        // real scan.
        new Child(menu, R.id.addLockerButton).sees(qr);
    }

    /** Saves a type P locker on the add screen as the menu opens it after a scan; gives the message shown. */
    private static String saveCard(String phone, String qr) {
        // The add screen is started directly with no sign-in, so the phone is put in global.Telnum
        // by hand.
        global.Telnum = phone;
        // The extras mirror those the menu passes after a scan: "TW000000005,RG0005" gives card
        // code "TW000000005", type "P" and the whole text.
        Activity add = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), AddlockerMappingActivity.class)
                .putExtra("qrcode_card", qr.split(",")[0]).putExtra("lockerTypeCode", "P").putExtra("barcodeText", qr));
        // No name or address is typed; the refusal shows up as a dialog whose text is returned.
        add.findViewById(R.id.regButton).performClick();
        return closeDialog();
    }

    private static String closeDialog() {
        // Reads the showing dialog's text, then dismisses it, so a test can check one dialog after
        // another.
        String text = AppDriver.dialogText();
        AppDriver.dialog().dismiss();
        return text;
    }

    /** Taps the map (dx, dy px from its centre) once it is ready. */
    private static void tapMap(Activity screen, float dx, float dy) {
        // Waits until the view with id 1 exists and has been laid out, since the tap point is
        // worked out from its size.
        AppDriver.waitUntil("the map", () -> screen.findViewById(1) != null && screen.findViewById(1).getWidth() > 0);
        View map = screen.findViewById(1);
        // For example, a map 400 px wide with dx 40 gives x = 200 + 40 = 240.
        float x = map.getWidth() / 2f + dx;
        float y = map.getHeight() / 2f + dy;
        // Down and up share one time stamp and one point, so together they make a tap with no
        // movement.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The list or grid row showing a text, or null. */
    private static View row(Activity screen, String text) {
        // Looks only at direct children of R.id.list and returns the first whose texts include the
        // string; null, when none does, is what the wait lambdas treat as not yet.
        ViewGroup list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void setText(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** A screen started for a result; back() hands its result to the caller as the system does. */
    private static final class Child {
        /**
         * The caller receives the result; intent is the one the click started and goes back as the
         * request in receiveResult; screen is the activity started from it.
         */
        final Activity caller;
        final Intent intent;
        final Activity screen;

        Child(Activity caller, int button) {
            this.caller = caller;
            // The click must come first: getNextStartedActivity takes the intent it queued, which
            // AppDriver.start then launches.
            caller.findViewById(button).performClick();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            screen = AppDriver.start(intent);
        }

        /** The scanner's camera sees a QR code. */
        void sees(String qr) {
            // Shows the code, waits for the scanner to finish and deliver its result, then clears
            // the camera so a later scanner does not read the same code.
            QrCode.show(qr);
            back();
            PhoneCamera.clear();
        }

        void back() {
            // Waits until the screen has finished itself, then passes its result code and data to
            // the caller with the intent that started it, as the system would.
            AppDriver.waitUntil("the screen to close", screen::isFinishing);
            shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }
}
