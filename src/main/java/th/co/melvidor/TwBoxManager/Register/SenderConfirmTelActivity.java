/*
 * First step of sender sign-in. It takes a phone number, stores it in global.Sender_Telnum and
 * asks the server for a one-time code. GetOTP_Sender shows a progress dialog, tries the request up
 * to three times, and on a 200 reply keeps the code in global.Sender_OTP for
 * SenderConfirmOTPActivity to compare against. The task's connectServer flag, not its returned
 * string, decides whether that next screen opens or a network-error dialog appears.
 */
package th.co.melvidor.TwBoxManager.Register;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JSONModels;
import th.co.melvidor.TwBoxManager.API.ReadJSON;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class SenderConfirmTelActivity extends AppCompatActivity {

    EditText editText_Tel;

    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog progressDialog;

    String TAG = "ConfirmTel";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_confirm_tel);

        editText_Tel = findViewById(R.id.editText_Tel);
        Button btn_Confirm = findViewById(R.id.btn_Confirm);
        btn_Confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is written to the global before the empty check, so the next screen's
                // lookup reads exactly this text; an empty entry shows the enter-your-number
                // dialog and sends nothing.
                global.Sender_Telnum = editText_Tel.getText().toString();
                Log.d(TAG, "Sender_Telnum = " + global.Sender_Telnum);
                if(!global.Sender_Telnum.equals("")) {
                    new GetOTP_Sender(global.Sender_Telnum).execute();
                }
                else{
                    showDialogOK("กรุณากรอกหมายเลขโทรศัพท์ของท่าน", new DialogInterface.OnClickListener() {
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

    public class GetOTP_Sender extends AsyncTask<String, Void, String> {

        String TAG = "GetReceiverData";

        JSONModels Rt_M;

        /**
         * Set true only after a 200 reply whose body parses and holds an OTP key; onPostExecute
         * branches on this flag.
         */
        boolean connectServer = false;
        /**
         * Holds the body text of the most recent attempt.
         */
        String result = "";
        int statusCode =0;
        String  telNum = "";

        public GetOTP_Sender(String telnum) {
            telNum = telnum;
            Rt_M = new JSONModels();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SenderConfirmTelActivity.this);
            // Cancelling only hides the dialog; the task keeps running, and onPostExecute still
            // acts on the result.
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getResources().getText(R.string.wait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            String api_GetOTP = global.Base_url_Twister_API + "/GetOTP?";

            api_GetOTP = api_GetOTP + "Telnum=" + Uri.encode(telNum);

            String responseBody ="";

            // up to three attempts, one second apart
            for (int i=0; i<3; i++){

                // Each attempt replaces Rt_M, so statusCode and result describe the latest
                // attempt.
                Rt_M = new ReadJSON().getHttpsGet_JSONArray(api_GetOTP,new JSONArray(),"");

                responseBody = Rt_M.responseBody;

                statusCode = Rt_M.statusCode;

                result = String.valueOf(responseBody);

                try {

                    Log.d(TAG, "statusCode=" + String.valueOf(Rt_M.statusCode));

                    if(statusCode == 200) {

                        // A 200 body that is not a JSON object or lacks OTP throws and is logged;
                        // connectServer stays false, and the loop sleeps and tries again.
                        JSONObject jsonObj = new JSONObject(responseBody);

                        global.Sender_OTP = jsonObj.getString("OTP");

                        if (responseBody != "") {
                            connectServer = true;
                        }
                        return responseBody;
                    }
                    else{
                        connectServer = false;
                    }

                } catch (Exception ex) {

                    Log.d(TAG, "ex1=" + ex.getMessage());

                }
                try {
                    // Reached only after a failed attempt, so three failures take about three
                    // seconds plus request time before the loop gives up.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            // After three failures the last body is returned, but onPostExecute ignores it and
            // reads connectServer.
            return responseBody;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            progressDialog.dismiss();

            if(connectServer) {
                // This screen is not finished, so pressing back on the OTP screen returns here,
                // where the number can be sent again.
                Intent intent = new Intent(getApplication(), SenderConfirmOTPActivity.class);
                startActivity(intent);
            }
            else{

                if(result.contains("404")){

                }

                showDialogOK("ทำรายการไม่สำเร็จ เนื่องจาก ติดต่อ Server ไม่ได้ กรุณาตรวจสอบ Network", new DialogInterface.OnClickListener() {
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

}
