/*
 * Second step of sender sign-in. It checks a typed one-time code against the code that the
 * phone-entry screen stored in global.Sender_OTP, then looks the sender up on the server by
 * global.Sender_Telnum. Get_user fetches the record off the UI thread, and the string it returns
 * decides what happens next. A parsed record is saved to the SenderPreferences store and to global
 * and GData fields before RegisterNameActivity opens. A 406 reply sends the user to the app's
 * store listing, and anything else shows an error dialog.
 */
package th.co.melvidor.TwBoxManager.Register;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.Models.SenderModel;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class SenderConfirmOTPActivity extends AppCompatActivity {

    EditText editText_OTP;

    /**
     * Holds the last code typed; it is refreshed from the text field on each click.
     */
    String otp = "";
    String TAG = "ConfirmOTP";

    SharedPreferences sp;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_confirm_otp);

        editText_OTP = findViewById(R.id.editText_OTP);

        Button btn_Confirm = findViewById(R.id.btn_Confirm);
        btn_Confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is local, against the code the previous screen received; an empty
                // field does nothing, not even a dialog.
                otp = editText_OTP.getText().toString();
                Log.d(TAG, "Sender_otp length = " + otp.length());
                if(!otp.equals("")) {
                    // A match starts the lookup for the number entered on the phone screen; a
                    // mismatch shows the incorrect-code message and leaves the field for another
                    // try.
                    if(global.Sender_OTP.equals(otp)) {
                        new Get_user(global.Sender_Telnum).execute();
                    }
                    else{
                        showDialogOK("รหัสOTP ไม่ถูกต้อง กรุณาใส่รหัสOTP ให้ถูกต้อง จาก SMS ที่ท่านได้รับ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(),okListener).create().show();
    }

    /**
     * Wraps the dialog in runOnUiThread so it can be called from any thread; the callers here
     * already run on the UI thread from onPostExecute.
     */
    private void showMessageBox(final String title, final String message, final String button){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(SenderConfirmOTPActivity.this)
                        .title(title)
                        .content(message)
                        .positiveText(button)
                        .show();
            }
        });
    }

    /**
     * Fetches the customer record for one phone number. doInBackground returns the raw response
     * text, or the literal "fail" when the request throws, and onPostExecute turns that string
     * into the screen's next step.
     */
    private class Get_user extends AsyncTask<String, Void, String> {
        private static final String TAG3 = "Update_user";

        String telNum = "";

        public Get_user(String telnum) { telNum = telnum; }

        @Override
        protected String doInBackground(String... strings) {

            JsonBody JB = new JsonBody();

            JSONObject data = new JSONObject();

            String data2 = "";
            String url2 = "";

            try {
                // Uri.encode escapes characters such as a leading plus sign, so the number arrives
                // as one query value.
                url2 = global.BASE_TWISTER_Navyjone + "/CustomerUser/GetByTelephone?telephone=" + Uri.encode(telNum);
                Log.d(TAG, "url2 = " + url2);
                data2 = JB.Get(url2);
                Log.d(TAG, "data2 = " + data2);
            } catch (Exception e) {
                // This marker is not JSON, so it ends in the network-check branch of
                // onPostExecute.
                return "fail";
            }
            return data2;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            JSONObject json = null;
            try {
                // Only a JSON object parses here. "fail", "[]", "406" and "" all throw and leave
                // json null, so the first branch below runs only for an object, and the later
                // checks sort out the rest.
                json = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Traced cases: "406" leaves json null and matches the second test, so the update
            // dialog appears; "" reaches the registration-failure message; "fail" or "[]" reach
            // the network-check message.
            if (json != null && !data.equals("fail") && !data.equals("[]") && !data.isEmpty() && !data.equals("406")) {
                try {
                    SharedPreferences.Editor editor = getApplication().getSharedPreferences("SenderPreferences",MODE_PRIVATE).edit();
                    // If any of the five keys is missing, getString throws and the
                    // registration-failure message appears; values put before that point are
                    // dropped, because commit comes later.
                    editor.putString("id", json.getString("id"));
                    editor.putString("telephone", json.getString("telephone"));
                    editor.putString("firstName", json.getString("firstName"));
                    editor.putString("lastName", json.getString("lastName"));
                    editor.putString("email", json.getString("email"));
                    editor.putBoolean("remember", true);
                    // commit writes synchronously, so the stored sender is on disk before the next
                    // screen starts.
                    editor.commit();

                    global.id = json.getString("id");
                    String fname = json.getString("firstName");
                    String lname = json.getString("lastName");
                    String email = json.getString("email");

                    // getString turns a JSON null into the text "null", hence the string test.
                    // firstName "A" with lastName "B" gives "A B", "A" with a null lastName gives
                    // "A", and a null firstName leaves global.UserName unchanged.
                    if (!fname.equals("null")) {
                        if (!lname.equals("null"))
                            global.UserName = fname + " " + lname;
                        else {
                            global.UserName = fname;
                        }
                    }

                    // These take the raw strings, so a JSON null is stored here as "null".
                    GData.Sender.firstName = fname;
                    GData.Sender.lastName = lname;
                    GData.Sender.email = email;

                    Intent intent = new Intent(getApplication(), RegisterNameActivity.class);
                    startActivity(intent);
                    // Finishing removes the OTP screen, so back from the next screen does not
                    // return to it.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessageBox(getResources().getText(R.string.text_error).toString()
                            , getResources().getText(R.string.regis_fail).toString()
                            , getResources().getText(R.string.text_ok).toString());
                }
            } else if (data.equals("406"))
                showDialogOK(getResources().getText(R.string.low_version).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // the dialog only has a positive button
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                // Opens this package's store listing through the market scheme and
                                // falls back to the web listing when no activity handles that
                                // scheme; the screen closes in both cases.
                                final String SELFNAME = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SELFNAME)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + SELFNAME)));
                                }
                                finish();
                                break;
                        }
                    }
                });
            else if (data.isEmpty()) {
                // Reached only when the response body is empty.
                showMessageBox(getResources().getText(R.string.text_error).toString()
                        , getResources().getText(R.string.regis_fail).toString()
                        , getResources().getText(R.string.text_ok).toString());
            } else {
                // Covers "fail", "[]" and any other text that is not a JSON object.
                showMessageBox(getResources().getText(R.string.network_fail).toString()
                        , getResources().getText(R.string.text_check).toString()
                        , getResources().getText(R.string.text_ok).toString());
            }
        }
    }

}
