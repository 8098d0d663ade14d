/*
 * Tests sign-up, sign-in from a saved phone and the token refresh of the app's HTTP clients, each
 * against a fresh server from the rule. The sign-up test goes from the splash through the phone,
 * OTP and name screens, triggering each validation message before entering valid input. It then
 * checks that the new user is stored on the server, in the SharedPreferences under
 * global.PREF_NAME, and in the static fields of global and GData.Sender. The last test calls
 * JsonBody and ShareBoxAPI directly and compares the server's request log to show how each refusal
 * is handled.
 */
package th.co.melvidor.TwBoxManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static th.co.melvidor.TwBoxManager.TestApp.server;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parcelserver.Store;
import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.API.ShareBoxAPI;
import th.co.melvidor.TwBoxManager.Register.RegisterNameActivity;
import th.co.melvidor.TwBoxManager.Register.SenderConfirmOTPActivity;
import th.co.melvidor.TwBoxManager.Register.SenderConfirmTelActivity;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Rule
    public final TestRule freshServer = TestApp.freshServer();

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void signUpOnAFreshInstallEndsInTheMainMenu() {
        // On a fresh install nothing is saved, so the splash opens the phone screen and finishes
        // itself.
        Activity splash = Robolectric.buildActivity(StartAppScreenActivity.class).setup().get();
        Activity tel = AppDriver.next();
        assertEquals(SenderConfirmTelActivity.class, tel.getClass());
        assertTrue(splash.isFinishing());
        type(tel, R.id.editText_Tel, "0866666666");
        click(tel, R.id.btn_Confirm);
        Activity otp = AppDriver.next();
        assertEquals(SenderConfirmOTPActivity.class, otp.getClass());

        // This types a code sure to be wrong by choosing whichever of 000000 and 111111 differs
        // from the last OTP the server issued for this phone; if that OTP is 000000, for example,
        // 111111 is typed.
        type(otp, R.id.editText_OTP, server.lastOtp("0866666666").equals("000000") ? "111111" : "000000");
        click(otp, R.id.btn_Confirm);
        assertTrue(AppDriver.dialogText().contains("รหัสOTP ไม่ถูกต้อง"));
        // The error dialog is dismissed before the correct OTP is typed and confirmed.
        AppDriver.dialog().dismiss();
        type(otp, R.id.editText_OTP, server.lastOtp("0866666666"));
        click(otp, R.id.btn_Confirm);
        Activity name = AppDriver.next();
        assertEquals(RegisterNameActivity.class, name.getClass());

        // The name form checks in this order: the terms checkbox first, shown as a dialog, then
        // the first name and then the last name, both shown as field errors.
        click(name, R.id.regButton);
        assertTrue(AppDriver.dialogText().contains("กรุณายอมรับข้อตกลง"));
        AppDriver.dialog().dismiss();
        ((CheckBox) name.findViewById(R.id.termsconditions_checkbox)).setChecked(true);
        click(name, R.id.regButton);
        assertEquals("กรุณากรอกชื่อ", ((TextView) name.findViewById(R.id.regFirstName)).getError().toString());
        type(name, R.id.regFirstName, "ชูใจ");
        click(name, R.id.regButton);
        assertEquals("กรุณากรอกนามสกุล", ((TextView) name.findViewById(R.id.regLastName)).getError().toString());
        type(name, R.id.regLastName, "ใจงาม");
        type(name, R.id.regEmail, "chujai@example.com");
        click(name, R.id.regButton);

        // Finishing registration goes back through the splash, which then opens the main menu.
        assertEquals(StartAppScreenActivity.class, AppDriver.next().getClass());
        Activity menu = AppDriver.next();
        assertEquals(MainActivity.class, menu.getClass());
        Store.User u = server.store().userByTel("0866666666");
        // On a fresh seed store the new user receives id 5, and the store keeps the names and
        // email as typed.
        assertEquals(Arrays.asList("5", "ชูใจ", "ใจงาม", "chujai@example.com"), Arrays.asList(u.id, u.firstName, u.lastName, u.email));
        SharedPreferences prefs = menu.getSharedPreferences(global.PREF_NAME, Context.MODE_PRIVATE);
        // Only the id, phone and names are read back from preferences; the email is checked on the
        // server side only.
        assertEquals(Arrays.asList("5", "0866666666", "ชูใจ", "ใจงาม"), Arrays.asList(prefs.getString("id", ""),
                prefs.getString("telephone", ""), prefs.getString("firstName", ""), prefs.getString("lastName", "")));
        assertEquals(Arrays.asList("0866666666", "5", "5", "ชูใจ", "ใจงาม"), Arrays.asList(global.Telnum, global.id,
                GData.Sender.id, GData.Sender.firstName, GData.Sender.lastName));
    }

    @Test
    public void signInWithASavedPhoneOpensTheMainMenu() {
        // signIn saves the seed user's phone and follows the splash, which fills global and
        // GData.Sender from the server.
        MainActivity menu = TestApp.signIn("0811111111");
        assertEquals(Arrays.asList("0811111111", "1", "สมชาย", "ใจดี"), Arrays.asList(global.Telnum, global.id,
                GData.Sender.firstName, GData.Sender.lastName));
        assertTrue(menu.findViewById(R.id.btn_locker_menu).isShown());
    }

    @Test
    public void aSavedPhoneTheServerDoesNotKnowGoesBackToThePhoneScreen() {
        // Only the phone key is saved, with a number the seed store does not have, so the splash
        // sends the user back to the phone screen.
        RuntimeEnvironment.getApplication().getSharedPreferences(global.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(global.KEY_Telephone, "0877777777").commit();
        Robolectric.buildActivity(StartAppScreenActivity.class).setup();
        assertEquals(SenderConfirmTelActivity.class, AppDriver.next().getClass());
    }

    @Test
    public void aCallWithoutAValidTokenIsRefusedThenRefreshedAndRetriedOnce() throws Exception {
        // Both tokens are set to the text null, which the server refuses with 401.
        global.Token = "null";
        global.TokenShareBox = "null";
        String mine = global.BASE_TWISTER_URL + "/LockerUserMapping/GetMappingbyTelnum?Telnum=0811111111";
        // The first three log entries come from this call: refused, a new token posted to the
        // locker API, then a retry that succeeds.
        assertTrue(new JsonBody().Get(mine).contains("\"lockerCode\":\"TW000000001\""));
        // Resetting global.Token again makes the twisterApi call refused too, and it refreshes
        // through POST /hello before its retry.
        global.Token = "null";
        String user = global.BASE_TWISTER_Navyjone + "/CustomerUser/GetByTelephone?telephone=0811111111";
        assertTrue(new JsonBody().Get(user).contains("\"firstName\":\"สมชาย\""));
        // TokenShareBox is still the text null here, so this ShareBox call is refused once,
        // fetches a ShareBox token and retries.
        String condo = global.Base_url_TwisterSharebox_API + "/CondoRegister/GetCondoRegisterbyTelno?OwnerTelno=0822222222&Telno=0844444444";
        assertTrue(new ShareBoxAPI().Call_Https_Get(condo).responseBody.contains("\"status\":\"Registry\""));
        // With a valid token in hand, this locker call succeeds on its first try and adds a single
        // 200 entry.
        new JsonBody().Get(mine);
        global.Token = "null";
        // After global.Token is reset, the log shows the ShareBox call refused once more and
        // refreshed; CallHttpsGet reports the retry's 200.
        assertEquals(200, new ShareBoxAPI().CallHttpsGet(condo).statusCode);
        // The exact order proves that each refusal brings one token request and exactly one retry.
        assertEquals(Arrays.asList(
                "GET /TwisterLocker/api/LockerUserMapping/GetMappingbyTelnum?Telnum=0811111111 -> 401",
                "POST /TwisterLocker/api/Token -> 200",
                "GET /TwisterLocker/api/LockerUserMapping/GetMappingbyTelnum?Telnum=0811111111 -> 200",
                "GET /twisterApi/api/CustomerUser/GetByTelephone?telephone=0811111111 -> 401",
                "POST /twisterApi/api/hello -> 200",
                "GET /twisterApi/api/CustomerUser/GetByTelephone?telephone=0811111111 -> 200",
                "GET /TwisterSharebox/api/CondoRegister/GetCondoRegisterbyTelno?OwnerTelno=0822222222&Telno=0844444444 -> 401",
                "POST /TwisterSharebox/api/Token -> 200",
                "GET /TwisterSharebox/api/CondoRegister/GetCondoRegisterbyTelno?OwnerTelno=0822222222&Telno=0844444444 -> 200",
                "GET /TwisterLocker/api/LockerUserMapping/GetMappingbyTelnum?Telnum=0811111111 -> 200",
                "GET /TwisterSharebox/api/CondoRegister/GetCondoRegisterbyTelno?OwnerTelno=0822222222&Telno=0844444444 -> 401",
                "POST /TwisterSharebox/api/Token -> 200",
                "GET /TwisterSharebox/api/CondoRegister/GetCondoRegisterbyTelno?OwnerTelno=0822222222&Telno=0844444444 -> 200"), server.requests);
    }
}
