package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static th.co.melvidor.TwBoxManager.AppDriver.dialog;
import static th.co.melvidor.TwBoxManager.AppDriver.texts;
import static th.co.melvidor.TwBoxManager.AppDriver.waitUntil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class CheckReceiverTest {

    @Rule
    public final TestRule freshServer = TestApp.freshServer();

    private static Activity open(String owner, int menuButton) {
        TestApp.signIn(owner).findViewById(menuButton).performClick();
        return AppDriver.next();
    }

    /** Types a phone, confirms, and gives the answer shown; OK closes it. */
    private static String check(Activity screen, String tel) {
        ((EditText) screen.findViewById(R.id.editText_Tel)).setText(tel);
        screen.findViewById(R.id.btn_Confirm).performClick();
        waitUntil("the answer", () -> dialog() != null && !(dialog() instanceof ProgressDialog));
        String text = String.join("\n", texts(dialog().getWindow().getDecorView()));
        dialog().findViewById(android.R.id.button1).performClick();
        waitUntil("the answer closed", () -> dialog() == null);
        return text;
    }

    @Test
    public void aCondoAdminChecksReceivers() {
        Activity screen = open("0822222222", R.id.btn_check_receiver);
        assertTrue(check(screen, "0844444444").contains("คุณ ปิติ ชูใจ เบอร์โทร 0844444444 ได้สมัครใช้บริการรับฝากของแล้ว"));
        assertEquals("", ((EditText) screen.findViewById(R.id.editText_Tel)).getText().toString());
        assertTrue(check(screen, "0833333333").contains("เบอร์โทร 0833333333 ยังไม่ได้สมัครใช้บริการรับฝากของ"));
        assertTrue(check(screen, "0866666666").contains("เบอร์โทร 0866666666 ยังไม่ได้ลงทะเบียนแอปพลิเคชั่นทวิสเตอร์ออนไลน์"));
        assertTrue(check(screen, "084444444").contains("กรุณากรอกเบอร์โทรศัพท์ให้ถูกต้องค่ะ"));
    }

    @Test
    public void anOwnerWithoutCondoIsToldSo() {
        Activity screen = open("0811111111", R.id.btn_check_receiver);
        assertTrue(check(screen, "0844444444").contains("คุณยังไม่ได้ลงทะเบียนเป็นผู้ดูแลระบบ"));
    }

    @Test
    public void lockersThatTakeAReceiversParcels() {
        Activity screen = open("0822222222", R.id.btn_receiver_lockers);
        TextView header = screen.findViewById(R.id.tv_receiver);
        ListView list = screen.findViewById(R.id.list);
        ((EditText) screen.findViewById(R.id.editText_Tel)).setText("0844444444");
        screen.findViewById(R.id.btn_Confirm).performClick();
        waitUntil("the lockers", () -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals("สามารถส่งพัสดุถึง ปิติ ชูใจ", header.getText().toString());
        assertEquals("หมายเลขโทรศัพท์ 0844444444", ((TextView) screen.findViewById(R.id.tv_receiver_Tel)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("[1, TW000000002, คอนโดเอ ล็อบบี้]", texts(list).toString());

        screen.findViewById(R.id.btn_Clear).performClick();
        assertNull(list.getAdapter());
        assertEquals("กรอกหมายเลขโทรศัพท์ผู้รับพัสดุ", header.getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.editText_Tel)).getText().toString());
    }
}
