/*
 * Provides a screen where a user types a receiver's phone number and checks whether that number is
 * signed up for the parcel-holding service. The Confirm handler accepts only a 10-character entry
 * and copies it into global.Receiver_Telnum. It then checks GData.Receiver.telephone: if that
 * holds a different non-empty number, it shows a dialog whose OK clears it; otherwise it starts a
 * GetCondoRegisterbyTelno task. That task sends one HTTPS GET through ShareBoxAPI and parses the
 * first element of the JSON array into a GetCondoRegisterbyTelnoModels. onPostExecute picks one of
 * several dialogs from the status code, the parsed status and the id. The progressDialog field is
 * shared: onPreExecute creates it and onPostExecute dismisses it.
 */
package th.co.melvidor.TwBoxManager.Receiver;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JSONModels;
import th.co.melvidor.TwBoxManager.API.ShareBoxAPI;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Receiver.model.GetCondoRegisterbyTelnoModels;
import th.co.melvidor.TwBoxManager.global;

public class CheckReceiverActivity extends AppCompatActivity {

    String TAG = "GetSenderData";
    /**
     * Holds the last number read from editText_Tel; the click handler rereads it on every press,
     * so the value read in onCreate is overwritten before any lookup uses it.
     */
    String TelNum = "";
    EditText editText_Tel;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_receiver);

        editText_Tel = findViewById(R.id.editText_Tel);
        // Taken right after inflation, so this is only the field's initial text.
        TelNum = editText_Tel.getText().toString();

        Button btnConfirm = findViewById(R.id.btn_Confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TelNum = editText_Tel.getText().toString();

                Log.d(TAG, "TelNum = "+TelNum);

                // Stored before validation, so a rejected entry still stays in
                // global.Receiver_Telnum.
                global.Receiver_Telnum = TelNum;

                // String length is counted in characters, not digits, so any 10-character text
                // passes, e.g. "0812345678" or "08-1234567"; an empty entry already fails the
                // length test.
                if ((global.Receiver_Telnum.equals(""))||(global.Receiver_Telnum.length()!=10)){
                    Log.d(TAG, "TelNum2 = "+TelNum);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(CheckReceiverActivity.this);
                    dialog.setMessage("กรุณากรอกเบอร์โทรศัพท์ให้ถูกต้องค่ะ");
                    dialog.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }else{
                    Log.d(TAG, "GData.Receiver.telephone = "+GData.Receiver.telephone);
                    // A different receiver is still pending: clear it first
                    if((GData.Receiver.telephone.equals(global.Receiver_Telnum))||(GData.Receiver.telephone.equals(""))){
                        Log.d(TAG, "TelNum1 = "+TelNum);
                        // The task reads the receiver number from this constructor argument and
                        // the owner number from global.Telnum.
                        new GetCondoRegisterbyTelno(global.Receiver_Telnum).execute();
                    }else{
                        // Reached when GData.Receiver.telephone holds a non-empty number other
                        // than the one just typed.
                        Log.d(TAG, "TelNum2 = "+TelNum);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(CheckReceiverActivity.this);
                        dialog.setMessage("");
                        dialog.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Emptying the stored number makes the next Confirm press take the
                                // lookup branch for whatever number is typed.
                                GData.Receiver.telephone = "";
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });

        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplication(), MainActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the current task, so MainActivity
                // becomes its root and this activity is removed without an explicit finish.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        finish();
    }

    /**
     * Reads only element 0 of the array, and all nine keys are required. An empty array or text
     * that is not an array leaves jObj empty, so the first getInt throws and the method returns
     * null. For example, [{"condoID":3}] fails at "condoName" and also yields null.
     */
    public static GetCondoRegisterbyTelnoModels GetCondoRegisterbyTelnoFromJson(String jsonStr) {

        GetCondoRegisterbyTelnoModels getM = new GetCondoRegisterbyTelnoModels();
        JSONObject jObj = new JSONObject();
        JSONArray jArray;
        try {

            jArray = new JSONArray(jsonStr);
            if (jArray.length() > 0) {
                jObj = jArray.getJSONObject(0);
            }

        } catch (Exception ex) {
            // Not a JSON array: the empty object makes the reads below fail
        }

        try {

            getM.condoID = jObj.getInt("condoID");
            getM.condoName = jObj.getString("condoName");
            getM.address = jObj.getString("address");
            getM.telephone = jObj.getString("telephone");
            getM.id = jObj.getInt("id");
            getM.userid = jObj.getInt("userid");
            getM.firstName = jObj.getString("firstName");
            getM.lastName = jObj.getString("lastName");
            getM.status = jObj.getString("status");

            Log.d("GetCondoRegisterbyTelno", "GetOK");

        } catch (JSONException e) {
            e.printStackTrace();
            // Callers must expect null; onPostExecute reaches getM.status inside a try, so a null
            // model ends in its catch branch and shows the not-registered-as-admin message.
            getM = null;
        }

        return getM;

    }

    /**
     * An inner (non-static) task, so it can use editText_Tel, progressDialog and the activity's
     * dialogs; the varargs params are ignored in favour of telNum.
     */
    public class GetCondoRegisterbyTelno extends AsyncTask<String, Void, String> {

        String TAG = "GetCondoRegTel";

        String telNum = "";

        boolean haveData = false;
        String result = "";
        int statusCode = 0;

        JSONModels Rt_M = new JSONModels();
        /**
         * Starts as an empty model and is replaced only when a 200 response has content;
         * onPostExecute reads it only after checking that the returned body is non-empty.
         */
        GetCondoRegisterbyTelnoModels getM = new GetCondoRegisterbyTelnoModels();

        public GetCondoRegisterbyTelno(String telNum) {
            this.telNum = telNum;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog = new ProgressDialog(CheckReceiverActivity.this);
            // A cancelable dialog can be closed with Back while the request keeps running;
            // onPostExecute still calls dismiss on it.
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getResources().getText(R.string.wait));
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            String Url = global.Base_url_TwisterSharebox_API + "/CondoRegister/GetCondoRegisterbyTelno?OwnerTelno=" + global.Telnum + "&Telno=" + telNum;

            Log.d(TAG, "url=" + Url);

            String responseBody = "";
            // Runs exactly once, so only one request is ever made. With 200 and data it breaks
            // before sleeping. With 200 and an empty body or "[]" it returns "" at once. On a
            // non-200 code or an exception it sleeps one second and then returns.
            for (int i = 0; i < 1; i++) {
                Rt_M = new ShareBoxAPI().Call_Https_Get(Url);
                responseBody = Rt_M.responseBody;
                statusCode = Rt_M.statusCode;
                try {

                    Log.d(TAG, "statusCode=" + statusCode + "");
                    Log.d(TAG, "responseBody=" + responseBody);
                    if (statusCode == 200) {
                        // "[]" is filtered here because parsing it would only produce a null
                        // model; returning "" sends onPostExecute to its empty-body message
                        // instead.
                        if (!responseBody.equals("") && !responseBody.equals("[]")) {
                            getM = GetCondoRegisterbyTelnoFromJson(responseBody);
                            haveData = true;
                            break;
                        } else {
                            haveData = false;
                            return "";
                        }
                    } else {
                        haveData = false;
                        // Blanks the body so a failed call returns ""; statusCode keeps the real
                        // code, and onPostExecute branches on that code first.
                        responseBody = "";
                    }

                } catch (Exception ex) {
                    Log.d(TAG, "ex1=" + ex.getMessage());
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return responseBody;
        }

        @Override
        protected void onPostExecute(String responseBody) {

            super.onPostExecute(responseBody);

            progressDialog.dismiss();

            Log.d(TAG, "statusCode:" + statusCode + "");

            // Three outcomes: non-200 gives the network message, 200 with an empty result gives
            // the admin message, and 200 with data is judged by getM.status and getM.id.
            if (statusCode == 200) {
                if (!responseBody.equals("")) {
                    try {

                        // Matches only the exact, case-sensitive text "Registry"; any other
                        // status, including a differently cased one, goes to the id check.
                        if (getM.status.equals("Registry")) {

                            AlertDialog.Builder dialog = new AlertDialog.Builder(CheckReceiverActivity.this);

                            String displayName = getM.firstName + " " + getM.lastName;

                            // Name and telephone come from the server response, not from the typed
                            // number.
                            String message = "คุณ " + displayName + " เบอร์โทร " + getM.telephone + " ได้สมัครใช้บริการรับฝากของแล้ว";

                            dialog.setMessage(message);
                            dialog.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    editText_Tel.setText("");
                                    // Clearing the stored receiver and the field resets the screen
                                    // for a new lookup; every branch except the network error does
                                    // the same.
                                    GData.Receiver.telephone = "";
                                }
                            });
                            dialog.show();
                        } else {
                            // A non-"Registry" status with a positive id gives the "not yet signed
                            // up" message. An id of 0 or less gives the message for a number not
                            // registered in the app.
                            if (getM.id > 0) {

                                // Uses the number the user typed, while the Registry message uses
                                // the one returned by the server.
                                String message = "เบอร์โทร " + telNum + " ยังไม่ได้สมัครใช้บริการรับฝากของ";

                                showDialogOK(" " + message,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // showDialogOK sets only a positive button, so
                                                // BUTTON_POSITIVE is the only value this listener is
                                                // expected to receive.
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        dialog.dismiss();
                                                        editText_Tel.setText("");
                                                        GData.Receiver.telephone = "";
                                                        break;
                                                }
                                            }
                                        }
                                );
                            } else {

                                String message = "เบอร์โทร " + telNum + " ยังไม่ได้ลงทะเบียนแอปพลิเคชั่นทวิสเตอร์ออนไลน์";

                                showDialogOK(" " + message,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        dialog.dismiss();
                                                        editText_Tel.setText("");
                                                        GData.Receiver.telephone = "";
                                                        break;
                                                }
                                            }
                                        }
                                );

                            }
                        }
                    } catch (Exception ex) {
                        // Reached when any step above throws, most often because
                        // GetCondoRegisterbyTelnoFromJson returned null and getM.status
                        // dereferenced it.
                        String message = "คุณยังไม่ได้ลงทะเบียนเป็นผู้ดูแลระบบ";

                        showDialogOK(" " + message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                dialog.dismiss();
                                                editText_Tel.setText("");
                                                GData.Receiver.telephone = "";
                                                break;
                                        }
                                    }
                                }
                        );
                    }
                } else {
                    // A 200 response with an empty body or "[]" arrives here as "", so it shows
                    // the same message as a parse failure.
                    String message = "คุณยังไม่ได้ลงทะเบียนเป็นผู้ดูแลระบบ";

                    showDialogOK(" " + message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            dialog.dismiss();
                                            editText_Tel.setText("");
                                            GData.Receiver.telephone = "";
                                            break;
                                    }
                                }
                            }
                    );
                }
            } else {

                AlertDialog.Builder dialog = new AlertDialog.Builder(CheckReceiverActivity.this);

                // Unlike the other outcomes, OK here leaves editText_Tel and
                // GData.Receiver.telephone untouched, so pressing Confirm again retries the same
                // number.
                dialog.setMessage(getResources().getText(R.string.text_checkNetwork).toString());
                dialog.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

        }
    }

    /**
     * Builds the dialog with the framework android.app.AlertDialog, unlike the support-library
     * builder used elsewhere; okListener is attached to the single OK button, and callers add a
     * leading space to the message.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), okListener)
                .create()
                .show();
    }

}
