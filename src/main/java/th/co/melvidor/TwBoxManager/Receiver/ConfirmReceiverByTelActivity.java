/*
 * Lets the user enter a receiver's 10-digit phone number and looks it up on the server before
 * moving on to the receiver confirmation screen. The confirm click stores the number in
 * global.Receiver_Telnum and compares it with any receiver already held in GData.Receiver. It then
 * either shows a mismatch dialog or starts GetUserbyTelnum_Receiver. That task clears
 * GData.Receiver, fetches the user in up to three attempts, and fills GData.Receiver through
 * GetUserReceiverbyTelnumFromJson. Back on the UI thread it opens ConfirmReceiverActivity or shows
 * a not-registered or network dialog, while both back paths clear GData.Receiver.
 */
package th.co.melvidor.TwBoxManager.Receiver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JSONModels;
import th.co.melvidor.TwBoxManager.API.ReadJSON;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.Models.ReceiverModel;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class ConfirmReceiverByTelActivity extends AppCompatActivity {

    String TAG = "GetSenderData";
    String TelNum = "";
    EditText editText_Tel;

    /**
     * Shared with the inner task: onPreExecute creates and shows it, and onPostExecute dismisses
     * it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_receiver_by_tel);

        editText_Tel = findViewById(R.id.editText_Tel);
        TelNum = editText_Tel.getText().toString();

        Button btn_confirm = findViewById(R.id.btn_Confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read again at click time, because the value read in onCreate holds
                // whatever was in the field before the user typed.
                TelNum = editText_Tel.getText().toString();
                Log.d(TAG, "TelNum = " + TelNum);

                // Stored globally before validation, so even input that fails the checks below
                // ends up in global.Receiver_Telnum.
                global.Receiver_Telnum = TelNum;

                // Only input of exactly 10 characters goes on; a 9-character entry, for example,
                // does nothing and shows no message.
                if ((!global.Receiver_Telnum.equals("")) && (global.Receiver_Telnum.length() == 10)) {

                    // GData.Receiver must be non-null here. A loaded receiver with a non-empty
                    // telephone that differs from the input gets the mismatch dialog, while an
                    // equal or empty telephone runs the lookup.
                    if ((GData.Receiver.telephone.equals(global.Receiver_Telnum) == false) && (GData.Receiver.telephone.equals("") == false)){
                        Log.d(TAG, "Receiver.telephone = " + GData.Receiver.telephone);
                        if (GData.Receiver.telephone.equals("")) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmReceiverByTelActivity.this);
                        builder.setMessage(getResources().getText(R.string.text_ReceiveIncorect).toString())
                                .setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.show();
                    }else {
                        // The constructor argument supplies the number, so execute() is called
                        // with no parameters.
                        new GetUserbyTelnum_Receiver(global.Receiver_Telnum).execute();
                    }
                }


            }
        });

        Button btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the receiver, and the flags start MainActivity as the only activity in a
                // new task.
                GData.Receiver = null;
                Intent i = new Intent(getApplication(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The receiver is cleared here as well, so leaving by the back key also drops it.
        GData.Receiver = null;
        finish();
    }

    /**
     * Fields written in doInBackground, chiefly statusCode and foundUser, are what onPostExecute
     * uses to choose the outcome.
     */
    public class GetUserbyTelnum_Receiver extends AsyncTask<String, Void, String> {
        String TAG = "GetReceiverData";
        String telNum = "";
        boolean foundUser = false;
        String result = "";
        int statusCode = 0;
        /**
         * Replaced by a fresh response on each retry, so after the loop it holds only the last
         * attempt.
         */
        JSONModels Rt_M = new JSONModels();

        public GetUserbyTelnum_Receiver(String telnum){
            telNum = telnum;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ConfirmReceiverByTelActivity.this);
            // Being cancelable, the user can dismiss the wait dialog while the request keeps
            // running.
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getResources().getText(R.string.wait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Cleared first so that a failed or empty lookup leaves null rather than the previous
            // receiver.
            GData.Receiver = null;
            // The number is appended to the query string as typed.
            String url = global.Base_url_Twister_API + "/CustomerUser/GetUserbyTelnum?Telnum=";
            url = url + telNum;

            String res = "";

            // Retry 3 time if error. (ex. can not connect internet)
            for (int i=0; i<3; i++) {
                // Each pass makes one GET. A non-200 status sets foundUser false, sleeps one
                // second and tries again, so three failures take three attempts and about three
                // seconds of sleep.
                Rt_M = new ReadJSON().getHttpsGet_JSONArray(url, new JSONArray(), "");
                res = Rt_M.responseBody;
                statusCode = Rt_M.statusCode;

                result = String.valueOf(res);
                try {
                    Log.d(TAG, "statusCode=" + String.valueOf(Rt_M.statusCode));
                    Log.d(TAG, "responseBody=" + Rt_M.responseBody );

                    // A 200 with an empty body or "[]" returns at once with foundUser still false,
                    // which leads to the not-registered dialog.
                    if (statusCode == 200) {
                        // statusCode=200
                        if (res.equals("[]") || (res.equals("")) ){
                            // No data
                            return res;
                        }

                        // The body is parsed as a single object. A non-empty array body throws,
                        // and the catch below returns because the status is 200.
                        JSONObject jsonObjRs = new JSONObject(res);
                        Log.d(TAG, "jsonObjRs=" + jsonObjRs);

                        // If any expected key is missing the parser returns null, the log line
                        // below then throws, and the catch returns with foundUser false.
                        GData.Receiver = GetUserReceiverbyTelnumFromJson(jsonObjRs);

                        Log.d(TAG, "Receiver.id:" + GData.Receiver.id);
                        Log.d(TAG, "Receiver.telephone:" + GData.Receiver.telephone);

                        if (res != ""){
                            // Reached only after parsing and logging succeed, so foundUser true
                            // implies GData.Receiver is filled.
                            foundUser = true;
                        }

                        return res;
                    }else{
                        foundUser = false;
                    }

                }catch (Exception ex){
                    Log.d(TAG, "ex1=" + ex.getMessage());
                    // An exception on a 200 ends the retries, while other statuses fall through to
                    // the sleep and another attempt.
                    if (statusCode == 200) {
                        return res;
                    }

                }
                //Sleep 1 second
                try {
                    // An interrupt is only printed, and the loop carries on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // After three non-200 attempts this returns the last body, and statusCode keeps the
            // last non-200 value.
            return res;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d(TAG, "result:" + s);

            progressDialog.dismiss();

            // The branch depends only on statusCode and foundUser, not on the returned string s.
            if (statusCode == 200){
                if (foundUser) {
                    final Intent intent = new Intent(getApplication(), ConfirmReceiverActivity.class);
                    startActivity(intent);
                } else {

                    // The not-registered message is built inline around telNum rather than taken
                    // from resources.
                    String strMess = "เบอร์โทร " + telNum + " ยังไม่ได้ลงทะเบียนแอปพลิเคชั่นทวิสเตอร์ออนไลน์";
                    showDialogOK(strMess,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            });

                }
            }else{
                // Show message: Network problem.
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmReceiverByTelActivity.this);
                builder.setMessage(getResources().getText(R.string.text_checkNetwork).toString())
                        .setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                builder.show();
            }
        }


    }

    /**
     * Copies 25 keys from the object with getString, which turns numbers into text and a JSON null
     * into "null". Any missing key throws JSONException, and the method then returns null, never a
     * partly filled model.
     */
    public static ReceiverModel GetUserReceiverbyTelnumFromJson(JSONObject jsonObjRs) {
            ReceiverModel receiver = new ReceiverModel();
            try {
                receiver.id = jsonObjRs.getString("id");
                receiver.firstName = jsonObjRs.getString("firstName");
                receiver.lastName = jsonObjRs.getString("lastName");
                receiver.telephone = jsonObjRs.getString("telephone");
                receiver.facebookToken = jsonObjRs.getString("facebookToken");
                receiver.lineToken  = jsonObjRs.getString("lineToken");
                receiver.googleToken = jsonObjRs.getString("googleToken");
                receiver.username = jsonObjRs.getString("username");
                receiver.password  = jsonObjRs.getString("password");
                receiver.birthday  = jsonObjRs.getString("birthday");
                receiver.sex  = jsonObjRs.getString("sex");
                receiver.citizenId  = jsonObjRs.getString("citizenId");
                receiver.passportId  = jsonObjRs.getString("passportId");
                receiver.countryId  = jsonObjRs.getString("countryId");
                receiver.passportIssuePlace  = jsonObjRs.getString("passportIssuePlace");
                receiver.age  = jsonObjRs.getString("age");
                receiver.createDate  = jsonObjRs.getString("createDate");
                receiver.updateDate  = jsonObjRs.getString("updateDate");
                receiver.statusId   = jsonObjRs.getString("statusId");
                receiver.point  = jsonObjRs.getString("point");
                receiver.remoteNotificationId  = jsonObjRs.getString("remoteNotificationId");
                receiver.uniqueId  = jsonObjRs.getString("uniqueId");
                receiver.image  = jsonObjRs.getString("image");
                receiver.coinAmount  = jsonObjRs.getString("coinAmount");
                receiver.languageId  = jsonObjRs.getString("languageId");
                receiver.NameReceive = ReceiverModel.firstName + ' ' + ReceiverModel.lastName;

                Log.d("GetUserInfo", "GetOK" );
                return receiver;
            } catch (JSONException ex) {
                ex.printStackTrace();
                return null;
        }
    }

        /**
         * Shows strMess with a single OK button wired to okListener.
         */
        private void showDialogOK(String strMess,
                DialogInterface.OnClickListener okListener) {
            new AlertDialog.Builder(this).setMessage(strMess)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), okListener)
                .create().show();
        }
    }
