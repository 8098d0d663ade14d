/*
 * Tests lending a box of the seed locker TW000000001 to a friend's phone and taking it back,
 * starting from the main menu. Each test gets a fresh server through the rule. myBoxes signs in,
 * opens the first locker and hands back AllowLockerboxActivity once its grants have loaded. tap
 * clicks a view and returns the activity that click started. Both tests check the screens reached
 * and the server's accesses list.
 */
package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static th.co.melvidor.TwBoxManager.TestApp.server;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parcelserver.Store;
import th.co.melvidor.TwBoxManager.LockerActivity.AllowFriends.AllowLockerboxActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.AllowFriends.AllowfriendLockerActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.AllowFriends.ManageAllowLockerboxActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.SelectLockerActivity;

/** Lending a box of one's locker to a friend and taking it back, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareBoxTest {

    /**
     * The accesses list is rebuilt from seed data before every test, which is why lendABox can
     * expect it empty before confirming.
     */
    @Rule
    public final TestRule freshServer = TestApp.freshServer();

    /** Main menu -> my lockers -> the boxes of TW000000001, grants loaded. */
    private static Activity myBoxes() {
        TestApp.signIn("0811111111").findViewById(R.id.btn_allow_friend).performClick();
        ListView list = AppDriver.next().findViewById(R.id.listView1);
        AppDriver.waitUntil("my lockers", () -> list.getChildCount() > 0);
        assertTrue(AppDriver.texts(list.getChildAt(0)).contains("ตู้หน้าบ้าน"));
        // The first row of the lockers list must be the seed locker whose boxes both tests use.
        return loaded(tap(list.getChildAt(0)));
    }

    private static Activity loaded(Activity boxes) {
        assertEquals(AllowLockerboxActivity.class, boxes.getClass());
        View progress = boxes.findViewById(R.id.ProgressBar);
        // The grants load from the server, and the hidden progress bar is the sign that they are
        // in. The screen a box button opens depends on whether that box has a grant, so tapping
        // before then could reach the wrong screen.
        AppDriver.waitUntil("the grants", () -> progress.getVisibility() == View.GONE);
        return boxes;
    }

    private static Activity tap(View v) {
        v.performClick();
        return AppDriver.next();
    }

    @Test
    public void lendABox() {
        Activity allow = tap(myBoxes().findViewById(R.id.Allowlockerbox1));
        assertTrue(AppDriver.texts(allow).contains("ให้เพื่อนใช้ตู้ ตู้หน้าบ้าน ช่อง 1"));
        allow.findViewById(R.id.confirmAllowButton).performClick();
        // Confirming with an empty phone field only shows a dialog; the store must still hold no
        // access afterwards.
        assertTrue(AppDriver.dialogText().contains("กรุณากรอกหมายเลขโทรศัพท์ของเพื่อน"));
        assertTrue(server.store().accesses.isEmpty());

        ((EditText) allow.findViewById(R.id.AllowTelEditText)).setText("0833333333");
        Activity boxes = loaded(tap(allow.findViewById(R.id.confirmAllowButton)));
        Store.Access a = server.store().accesses.get(0);
        // Box 1 is recorded with the friend's phone as guest and the signed-in phone as creator,
        // joined here into one string for a single comparison.
        assertEquals("TW000000001 1 0833333333 0811111111",
                a.lockerCode + " " + a.boxID + " " + a.guestTelnum + " " + a.createdBy);
        Activity manage = tap(boxes.findViewById(R.id.Allowlockerbox1));
        assertEquals(ManageAllowLockerboxActivity.class, manage.getClass());
        assertTrue(AppDriver.texts(manage).contains("มานี มีนา"));
        // Back from the manage screen returns to a reloaded box list, and back once more returns
        // to the lockers list, which loads again.
        Activity mine = AppDriver.backKey(loaded(AppDriver.backKey(manage)));
        assertEquals(SelectLockerActivity.class, mine.getClass());
        AppDriver.waitUntil("my lockers again", () -> ((ListView) mine.findViewById(R.id.listView1)).getChildCount() > 0);
    }

    @Test
    public void takeABoxBack() {
        Store.Access a = new Store.Access();
        a.accessID = 7;
        a.boxID = 2;
        a.lockerCode = "TW000000001";
        a.guestTelnum = "0833333333";
        a.createdBy = "0811111111";
        a.validDate = a.createdDate = "2000-01-01T00:00:00";
        a.expireDate = "2999-01-01T00:00:00";
        a.status = "R";
        // The grant for box 2 is put straight into the store before sign-in, so the box screen
        // loads it as an existing one.
        server.store().accesses.add(a);
        Activity manage = tap(myBoxes().findViewById(R.id.Allowlockerbox2));
        assertEquals(ManageAllowLockerboxActivity.class, manage.getClass());
        assertTrue(AppDriver.texts(manage).containsAll(Arrays.asList("ผู้ได้รับสิทธิ์ใช้ช่อง 2", "สมชาย ใจดี", "มานี มีนา")));

        // The manage screen's button withdraws the grant, returns to the box list and leaves the
        // store empty.
        Activity boxes = loaded(tap(manage.findViewById(R.id.regButton)));
        assertTrue(server.store().accesses.isEmpty());
        // With its grant gone, box 2 opens the allow screen again instead of the manage screen.
        Activity allow = tap(boxes.findViewById(R.id.Allowlockerbox2));
        assertEquals(AllowfriendLockerActivity.class, allow.getClass());
        loaded(AppDriver.backKey(allow));
    }
}
