package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.melvidor.TwBoxManager.TestApp.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import parcelserver.Store;
import th.co.melvidor.TwBoxManager.AccountManage.AccountActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.OpenLocker.OpenHistory;
import th.co.melvidor.TwBoxManager.LockerActivity.OpenLocker.OpenlockerHistoryActivity;
import th.co.melvidor.TwBoxManager.Register.SenderConfirmTelActivity;

/** Issue 5: the account screen and the lockers' open history, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public final TestRule freshServer = TestApp.freshServer();

    private static Activity account(String phone) {
        TestApp.signIn(phone).findViewById(R.id.btn_account).performClick();
        Activity account = AppDriver.next();
        assertEquals(AccountActivity.class, account.getClass());
        return account;
    }

    private static void history(String phone) {
        account(phone).findViewById(R.id.btn_History).performClick();
    }

    /** Texts of all the rows of a screen's list, once it has them (scrolled into view or not). */
    private static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.listView1);
        AppDriver.waitUntil("list rows", () -> list.getAdapter() != null);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    private static void press(int which) {
        ((AlertDialog) AppDriver.dialog()).getButton(which).performClick();
    }

    @Test
    public void accountShowsTheUserAndLeadsToRegistration() {
        Activity account = account("0811111111");
        List<String> texts = AppDriver.texts(account);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("สมชาย ใจดี", "0811111111", global.app_version)));

        account.findViewById(R.id.layout_Version).performClick();
        assertNull("no mode switch in production", AppDriver.dialog());

        account.findViewById(R.id.btn_Register).performClick();
        assertTrue(AppDriver.dialogText().contains("มีการลงทะเบียนแล้ว ต้องการแก้ไขหรือไม่"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SenderConfirmTelActivity.class, AppDriver.next().getClass());
    }

    @Test
    public void oneLockerGoesStraightToItsHistoryOfThePastMonth_itsBackLeadsToTheMenu() {
        // the seed's openings moved into the month the screen asks for, one more from before it
        String day1 = LocalDate.now().minusDays(3).toString(), day2 = LocalDate.now().minusDays(2).toString();
        for (Store.Delivery d : server.store().deliveries) {
            d.openDate = (d.openDate.startsWith("2026-12-15") ? day1 : day2) + d.openDate.substring(10);
        }
        Store.Delivery old = new Store.Delivery();
        old.lockerCode = "TW000000001";
        old.boxID = 3;
        old.userID = "1";
        old.userType = "Owner";
        old.transnumDelivery = "TN0099";
        old.openDate = LocalDate.now().minusMonths(2) + "T10:00:00";
        server.store().deliveries.add(old);

        history("0811111111");
        Activity screen = AppDriver.next();
        assertEquals(OpenHistory.class, screen.getClass());
        assertTrue(AppDriver.texts(screen).contains("TW000000001"));
        assertEquals(Arrays.asList(
                "TW000000001", day1,
                "เปิดโดย: สมชาย ใจดี", "09:30:00", "สิทธิ์: Owner", "ช่อง: 2",
                "TW000000001", day2,
                "เปิดโดย: มานี มีนา", "18:05:00", "สิทธิ์: Guest", "ช่อง: 1",
                "เปิดโดย: สมชาย ใจดี", "20:00:00", "สิทธิ์: Owner", "ช่อง: 1"), rows(screen));

        screen.findViewById(R.id.buttonback).performClick();
        assertEquals(MainActivity.class, AppDriver.next().getClass());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void severalLockersArePickedFromTheList() {
        history("0822222222");
        Activity list = AppDriver.next();
        assertEquals(OpenlockerHistoryActivity.class, list.getClass());
        assertEquals(Arrays.asList(
                "1", "ตู้คอนโดเอ", "1,พระราม 9,กรุงเทพฯ,ไทย,10310",
                "2", "ตู้สำนักงาน", "88,สีลม,กรุงเทพฯ,ไทย,10500"), rows(list));

        ((ListView) list.findViewById(R.id.listView1)).getChildAt(1).performClick();
        Activity screen = AppDriver.next();
        assertEquals(OpenHistory.class, screen.getClass());
        assertTrue(AppDriver.texts(screen).contains("TW000000003"));
        AppDriver.waitUntil("no openings", () -> screen.findViewById(R.id.ProgressBar).getVisibility() == View.GONE);
        assertNull(((ListView) screen.findViewById(R.id.listView1)).getAdapter());
    }

    @Test
    public void noLockerIsToldSo() {
        history("0833333333");
        assertEquals("คุณยังไม่มีตู้ล็อคเกอร์\nตกลง", AppDriver.dialogText());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
