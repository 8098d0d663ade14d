/*
 * Confirms a parcel receiver by phone number and a scanned locker QR code, then checks with the
 * ShareBox and locker services before moving on to the screen that opens boxes. The Confirm button
 * checks for a 10-character number and, outside OpenBox, that it matches ReceiverModel.telephone,
 * then starts the scanner. onActivityResult passes the scanned text to processQRcode, which for
 * the insert and OpenBox modes runs CALL_API_ShareBox_GetCondoRegisterbylocker. For a registered
 * receiver its onPostExecute starts CALL_API_GetAllStatusBoxLocker, which opens the next activity
 * by mode or, for OpenBox_MoreBoxId20, chains GetPublicStatusbyLocker. Each task is launched from
 * the previous task's onPostExecute, and they pass results through static state in GData, global,
 * ReceiverModel, SenderModel and LockerModel rather than through return values.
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

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JSONModels;
import th.co.melvidor.TwBoxManager.API.ReadJSON;
import th.co.melvidor.TwBoxManager.API.ShareBoxAPI;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.Models.AllStatusBoxLockerModels;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.LockerModel;
import th.co.melvidor.TwBoxManager.Models.POIdModels;
import th.co.melvidor.TwBoxManager.Models.PublicAllBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.PublicStatusbyLockerModels;
import th.co.melvidor.TwBoxManager.Models.ReceiverModel;
import th.co.melvidor.TwBoxManager.Models.SenderModel;
import th.co.melvidor.TwBoxManager.OpenBox.ListWillOpenLockerActivity;
import th.co.melvidor.TwBoxManager.OpenBox.OpenLockerActivity;
import th.co.melvidor.TwBoxManager.OpenBox.OpenParcelBoxActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Receiver.model.GetCondoRegisterbyTelnoModels;
import th.co.melvidor.TwBoxManager.ScanQRcode.ScanQRcodeActivity;
import th.co.melvidor.TwBoxManager.global;

/**
 * Hosts the inner AsyncTasks, which use its progress dialogs, its phone field and its
 * finish/startActivity directly, so each task must be created and executed from this activity.
 */
public class ConfirmReceiverByTelQRCodeActivity extends AppCompatActivity {

    String TAG = "ConfirmRev";

    /**
     * Shared by CALL_API_ShareBox_GetCondoRegisterbylocker and CALL_API_GetAllStatusBoxLocker;
     * this works because the second task is only started from the first's onPostExecute, after the
     * first has dismissed it.
     */
    ProgressDialog progressDialog;
    /**
     * Used only by GetPublicStatusbyLocker, which runs after CALL_API_GetAllStatusBoxLocker has
     * dismissed progressDialog.
     */
    ProgressDialog progressDialogAPI;

    EditText editText_Tel;
    String TelNum = "";

    /**
     * Handled by the second branch of onActivityResult, which reads a different extra key;
     * CallQRcodeScanner itself launches with request code 2.
     */
    private static final int REQUEST_CODE_QR_SCAN = 101;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_receiver_by_telqrcode);

        this.editText_Tel = findViewById(R.id.editText_Tel);
        // Only the text at creation; the click handler reads the field again, so this value is not
        // what gets checked.
        this.TelNum = editText_Tel.getText().toString();

        Button btn_Confirm = findViewById(R.id.btn_Confirm);

        btn_Confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copied into global.Receiver_Telnum because processQRcode later builds the lookup
                // request from that shared value, not from this field.
                TelNum = editText_Tel.getText().toString();
                Log.d(TAG,"TelNum = "+TelNum);
                global.Receiver_Telnum = TelNum;

                // Only an entry of exactly 10 characters goes on; a non-empty entry of any other
                // length, such as 9 characters, matches neither branch and the click shows
                // nothing.
                if (!global.Receiver_Telnum.equals("") && global.Receiver_Telnum.length() == 10) {

                    // Outside OpenBox the entered number must match the receiver already chosen
                    boolean have_rs = false;
                    // In OpenBox mode no receiver has been chosen beforehand, so any number is
                    // accepted; in the other modes the number must equal the receiver already
                    // stored in ReceiverModel.telephone.
                    if(GData.processParcelStatus == GData.ProcessParcelStatus.OpenBox || ReceiverModel.telephone.equals(global.Receiver_Telnum)){
                        have_rs = true;
                    }else{
                        have_rs = false;
                    }

                    // The mismatch alert appears only when a receiver phone is already stored; an
                    // empty ReceiverModel.telephone means no earlier choice, and the scanner
                    // opens.
                    if (!have_rs && !ReceiverModel.telephone.equals("") ) {
                        Log.d(TAG,"Receiver.telephone = "+ReceiverModel.telephone);
                        if (!ReceiverModel.telephone.equals("") && have_rs == false) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmReceiverByTelQRCodeActivity.this);
                            builder.setMessage(getResources().getText(R.string.text_ReceiveIncorect).toString());
                            builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } else {
                            CallQRcodeScanner();
                        }
                    } else {
                        CallQRcodeScanner();
                    }


                } else if (global.Receiver_Telnum.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmReceiverByTelQRCodeActivity.this);
                    builder.setMessage("กรุณากรอกหมายเลขโทรศัพท์ผู้รับ");
                    builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

            }
        });

        Button btn_back = findViewById(R.id.btn_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving this screen drops the receiver kept in GData.Receiver, the same as
                // onBackPressed does.
                GData.Receiver = null;
                finish();
            }
        });

    }

    /**
     * Clears GData.Receiver after the default back handling, matching the back button.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        GData.Receiver = null;
        finish();

    }

    /**
     * Sets global.WhatScanQrCode to 0 and launches the scanner under request code 2, the code
     * onActivityResult matches for the "barcode_text" extra.
     */
    private void CallQRcodeScanner(){
        global.WhatScanQrCode = 0;
        startActivityForResult(new Intent(getApplication(), ScanQRcodeActivity.class), 2);
    }

    /**
     * Any result other than RESULT_OK returns without processing, whether or not data is null.
     * Request 2 reads "barcode_text" and request 101 reads the other extra key; both hand the text
     * to processQRcode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK)
        {
            Log.d(TAG,"COULD NOT GET A GOOD RESULT.");
            if( data==null )
                return;
            Log.d(TAG,"=================COULD NOT GET A GOOD RESULT.");
            return;
        }

        if(requestCode ==2)
        {
            if (data == null)
                return;
            String BarCode_result = data.getStringExtra("barcode_text");
            Log.d(TAG,"barcode_text1="+BarCode_result);

            Log.d(TAG,"Scan OK");
            processQRcode(BarCode_result);
        }else {
            if (requestCode == REQUEST_CODE_QR_SCAN) {
                if (data == null)
                    return;
                //Getting the passed result
                String BarCode_result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
                Log.d(TAG,"Have scan result in your app activity :"+ BarCode_result);

                Log.d(TAG,"barcode_text1="+BarCode_result);

                Log.d(TAG,"Scan OK");
                processQRcode(BarCode_result);
            }
        }
    }

    /**
     * Chooses by GData.processParcelStatus. InsertParcel requires the scan to equal the locker
     * code already in global.LockerCode, while the OpenBox modes take the scanned text as the new
     * locker code.
     */
    void processQRcode(String BarCode_result)
    {
        switch (GData.processParcelStatus)
        {
            case InsertParcel:
                // A mismatch with the expected locker shows a warning box and starts no request.
                if (BarCode_result.equals(global.LockerCode)) {
                    Log.d(TAG,"barcode1 match");
                    new CALL_API_ShareBox_GetCondoRegisterbylocker(global.Receiver_Telnum,global.LockerCode).execute();

                } else {
                    Log.d(TAG,"barcode not match");
                    showMessageBox(getResources().getText(R.string.text_worning).toString(), getResources().getText(R.string.text_plsScanQRCorrect).toString(),getResources().getText(R.string.text_ok).toString());

                }
                break;
            case TakeOutParcel:
                // In TakeOutParcel a match is only logged; no request starts from here.
                if (BarCode_result.equals(global.LockerCode)) {
                    Log.d(TAG,"barcode2 match");

                } else {
                    Log.d(TAG,"barcode not match");
                    showMessageBox(getResources().getText(R.string.text_worning).toString(), getResources().getText(R.string.text_plsScanQRCorrect).toString(),getResources().getText(R.string.text_ok).toString());

                }
                break;

            case OpenBox:
                // Overwrites global.LockerCode with the scan, so the lookup and the later
                // locker-status requests all use the scanned locker.
                global.LockerCode = BarCode_result;
                Log.d(TAG,"processParcelStatus=OpenBox");
                Log.d(TAG,"barcode_text="+BarCode_result);
                new CALL_API_ShareBox_GetCondoRegisterbylocker(global.Receiver_Telnum,global.LockerCode).execute();
                break;
            case OpenBox_MoreBoxId20:
                global.LockerCode = BarCode_result;
                Log.d(TAG,"processParcelStatus=OpenBox_MoreBoxId20");
                Log.d(TAG,"barcode_text="+BarCode_result);
                new CALL_API_ShareBox_GetCondoRegisterbylocker(global.Receiver_Telnum,global.LockerCode).execute();
                break;
        }
    }

    /**
     * Looks up the entered phone number for this owner and locker, and decides from the reply's
     * userid and status whether the receiver may be used.
     */
    public class CALL_API_ShareBox_GetCondoRegisterbylocker extends AsyncTask<String, Void, String> {

        String TAG = "GetCondoRegLocker";
        String telNum = "";
        String lockerCode;

        /**
         * Captures the phone and locker code when the task is created, so the URL does not depend
         * on later changes to the globals.
         */
        public CALL_API_ShareBox_GetCondoRegisterbylocker(String telNum,String lockerCode) {
            super();
            this.telNum = telNum;
            this.lockerCode = lockerCode;
        }

        /**
         * Set true once the first row has been read, even when the parser then returns null;
         * onPostExecute uses it to tell a parse failure from an empty reply.
         */
        boolean haveData = false;
        String result = "";

        int statusCode = 0;
        JSONModels Rt_M = new JSONModels();
        /**
         * Stays this default model when the reply is "" or "[]", since only a non-empty array
         * replaces it.
         */
        GetCondoRegisterbyTelnoModels getM = new GetCondoRegisterbyTelnoModels();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            progressDialog = new ProgressDialog(ConfirmReceiverByTelQRCodeActivity.this);
            // Cancelable, unlike the dialogs of the two locker-status tasks.
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getResources().getText(R.string.wait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {

            // Cleared before the request, so only a successful parse in
            // GetCondoRegisterbylockerFromJson sets a receiver again and a failed lookup leaves
            // none.
            GData.Receiver = null;
            // OwnerTelno is the signed-in user's number from global.Telnum; Telno and lockerCode
            // are the values captured in the constructor.
            String url = global.Base_url_TwisterSharebox_API + "/CondoRegister/GetCondoRegisterbylocker?OwnerTelno="+global.Telnum+"&Telno="+this.telNum+"&lockerCode="+this.lockerCode;
            Log.d(TAG,"url="+url);

            String responseText = "";

            // The loop body runs once; the one-second sleep is reached only on a non-200 reply or
            // after an exception, because the 200 paths return first.
            for (int i = 0; i < 1; i++) {

                Rt_M = new ShareBoxAPI().Call_Https_Get(url);

                responseText = Rt_M.responseBody;
                statusCode = Rt_M.statusCode;
                try {
                    Log.d(TAG, "statusCode="+String.valueOf(Rt_M.statusCode));
                    Log.d(TAG, "responseBody="+responseText);
                    if(Rt_M.statusCode==200) {
                        // An empty body or "[]" returns "" with haveData false, which leaves getM
                        // as the default model.
                        if(!responseText.equals("")&&!responseText.equals("["+"]")) {
                            JSONArray jsonArray = new JSONArray(responseText);
                            // Only the first row is used; any further rows are ignored.
                            if(jsonArray.length()>0) {
                                JSONObject jsonData = jsonArray.getJSONObject(0);
                                getM = GetCondoRegisterbylockerFromJson(jsonData);


                                haveData = true;
                            }
                            return responseText;
                        }else{
                            haveData = false;
                            return "";
                        }
                    }else{
                        haveData = false;
                        responseText = "";
                    }


                } catch (Exception e) {
                    responseText = "";
                    Log.d(TAG, "ex1=" + e.getMessage());
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            return responseText;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();


            Log.d(TAG, "statusCode:"+statusCode);
            // Rt_M holds the reply from Call_Https_Get; any status other than 200 shows the
            // network message.
            if (Rt_M.statusCode==200) {
                // A 200 reply with an empty body falls to the not-registered-as-admin dialog.
                if(!Rt_M.responseBody.equals("")) {
                    try {
                        // If the parser returned null, getM.userid throws and the catch below
                        // shows the failure message. Example: userid 57 with status "Registry"
                        // starts CALL_API_GetAllStatusBoxLocker.
                        if(getM.userid>0) {
                            if(getM.status.equals("Registry") || getM.status.equals("PublicLocker")){

                                Log.d(TAG, "CALL_API_GetAllStatusBoxLocker Process");

                                // Runs only after this task's dialog is dismissed, since it reuses
                                // the same progressDialog field.
                                new CALL_API_GetAllStatusBoxLocker().execute();



                            }else if(getM.status.equals("NotRegister")) {
                                // Clears the field so a rejected number has to be entered again.
                                editText_Tel.setText("");
                                String message = "หมายเลขโทรศัพท์ "+this.telNum+" ยังไม่ได้สมัครใช้บริการรับฝากของที่นี่";

                                showMessageBox(getResources().getText(R.string.text_worning).toString(), message, getResources().getText(R.string.text_ok).toString());
                            }else {
                                editText_Tel.setText("");
                                String message = "หมายเลขโทรศัพท์ "+this.telNum+" ยังไม่ได้ลงทะเบียนแอปพลิเคชั่นทวิสเตอร์ออนไลน์";
                                showMessageBox(getResources().getText(R.string.text_worning).toString(), message, getResources().getText(R.string.text_ok).toString());
                            }

                        }else {

                            // With userid of 0 or less, "TwisterNotRegister" and every other
                            // status show the same message text.
                            if(getM.status.equals("TwisterNotRegister")) {
                                editText_Tel.setText("");
                                String message = "หมายเลขโทรศัพท์ "+this.telNum+" ยังไม่ได้ลงทะเบียนแอปพลิเคชั่นทวิสเตอร์ออนไลน์";
                                showMessageBox(getResources().getText(R.string.text_worning).toString(), message, getResources().getText(R.string.text_ok).toString());

                            }else {
                                editText_Tel.setText("");
                                String message = "หมายเลขโทรศัพท์ "+this.telNum+" ยังไม่ได้ลงทะเบียนแอปพลิเคชั่นทวิสเตอร์ออนไลน์";
                                showMessageBox(getResources().getText(R.string.text_worning).toString(), message, getResources().getText(R.string.text_ok).toString());



                            }
                        }
                    } catch (Exception e) {
                        // An empty reply ([]) leaves the default model and means no admin rights;
                        // a row that did not parse (haveData) is a failure.
                        showDialogOK(" ".concat(haveData ? "ระบบขัดข้อง ไม่สามารถตรวจสอบผู้รับได้" : "คุณยังไม่ได้ลงทะเบียนเป็นผู้ดูแลระบบ"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();

                                        // Also clears ReceiverModel.telephone, so the mismatch
                                        // check on the next Confirm is skipped and any number may
                                        // be scanned again.
                                        editText_Tel.setText("");
                                        ReceiverModel.telephone = "";

                                        break;
                                }
                            }
                        });
                    }
                }else {
                    editText_Tel.setText("");
                    showDialogOK(" ".concat("คุณยังไม่ได้ลงทะเบียนเป็นผู้ดูแลระบบ"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.dismiss();

                                    editText_Tel.setText("");
                                    ReceiverModel.telephone = "";

                                    break;
                            }
                        }
                    });
                }
            } else {

                // Shown for any non-200 status, including a failed request.
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmReceiverByTelQRCodeActivity.this);
                builder.setMessage(getResources().getText(R.string.text_checkNetwork).toString());
                builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }

    }

    /**
     * Reads all nine keys; a missing or mistyped key throws JSONException and the method returns
     * null without setting GData.Receiver.
     */
    public static GetCondoRegisterbyTelnoModels GetCondoRegisterbylockerFromJson(JSONObject data){
        ReceiverModel rm = new ReceiverModel();
        GetCondoRegisterbyTelnoModels grm = new GetCondoRegisterbyTelnoModels();
        try{
            grm.condoID = data.getInt("condoID");
            grm.condoName = data.getString("condoName");
            grm.address = data.getString("address");
            grm.telephone = data.getString("telephone");
            grm.id = data.getInt("id");
            grm.userid = data.getInt("userid");
            grm.firstName = data.getString("firstName");
            grm.lastName = data.getString("lastName");
            grm.status = data.getString("status");

            // ReceiverModel's id and telephone are read through the class elsewhere, so these
            // assignments through rm set the shared fields. Example: userid 57 makes id "57",
            // which CALL_API_GetAllStatusBoxLocker requires to be non-empty.
            rm.id = String.valueOf(grm.userid);
            rm.firstName = grm.firstName;
            rm.lastName = grm.lastName;
            rm.telephone = grm.telephone;
            // Joins the two names with one space, for example "Ann" and "Lee" give "Ann Lee".
            rm.NameReceive = rm.firstName + " " + rm.lastName;


            GData.Receiver = rm;

            Log.d("GetCondoRegislocker","GetOK");

            return grm;
        }catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Loads the public status of the current locker and, on success, replaces this screen with the
     * list of boxes to open.
     */
    public class GetPublicStatusbyLocker extends AsyncTask<String, Void, String> {
        String Tag2 = "GetStatusBox";

        boolean accessBox = false;
        String jsonString = "";
        int statusCode = 0;
        JSONModels RtM = new JSONModels();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            progressDialogAPI = new ProgressDialog(ConfirmReceiverByTelQRCodeActivity.this);
            // Not cancelable, so the user waits for the reply.
            progressDialogAPI.setCancelable(false);
            progressDialogAPI.setMessage(getResources().getText(R.string.wait));
            progressDialogAPI.show();
        }

        @Override
        protected String doInBackground(String... param) {

            // Without a signed-in sender it goes back to MainActivity and finishes; onPostExecute
            // then stops at its isFinishing check.
            if (SenderModel.id.equals("")) {
                Intent intent = new Intent(getApplication(), MainActivity.class);
                startActivity(intent);
                finish();
                progressDialogAPI.dismiss();
                return jsonString;
            }

            // Only the locker code is sent, taken from global.LockerCode as set in processQRcode.
            String url = global.Base_url_Twister_API+"/LockerInfo/GetPublicStatusbyLocker?";
            url+= "LockerCode="+ global.LockerCode;
            Log.d(Tag2, "url=" + url);

            try {

                RtM = new ReadJSON().getHttpsGet_JSONArray(url, new JSONArray(),"");
                statusCode = RtM.statusCode;

                Log.d(Tag2, "statusCode=" + statusCode);

            } catch (Exception e) {
                Log.d(Tag2, "ex1=" + e.getStackTrace());
                Log.d(Tag2, "ex2=" + e.getMessage());
            }

            try {

                // statusCode stays 0 when the request threw, which leads to the network message.
                if (statusCode == 200) {
                    jsonString = RtM.responseBody;
                    Log.d(Tag2, "jsonString=" + jsonString);

                    // A null body is turned into status 500 so the network message is shown.
                    if (jsonString != null) {
                        accessBox = GetPublicStatusbyLockerModelsFromJsonArray(jsonString);
                    } else {
                        statusCode = 500;
                    }

                }
            } catch (Exception e) {
                Log.d(Tag2, "ex3=" + e.getStackTrace());
                Log.d(Tag2, "ex4=" + e.getMessage());

                if (SenderModel.id.equals("")) {
                    Intent intent = new Intent(getApplication(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            return jsonString;

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Dismiss the progress dialog
            progressDialogAPI.dismiss();
            // Without a sender doInBackground has already gone to the menu: nothing to show here
            if (isFinishing()) return;

            Log.d(Tag2, "accessBox=" + accessBox);
            // Both conditions are needed: a 200 reply that failed to parse leaves accessBox false.
            if (accessBox && statusCode == 200) {

                Log.d(Tag2, "accessBox OK");

                Intent intent = new Intent(getApplication(), ListWillOpenLockerActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so back from the list does not return here.
                finish();

            } else {
                String errMsg = "";
                // A non-200 status gives the network text; a 200 reply that did not parse leaves
                // the message empty, and the dialog shows only the OK button.
                errMsg += (statusCode != 200) ? getResources().getText(R.string.text_checkNetwork).toString() : "";

                AlertDialog.Builder builder= new AlertDialog.Builder(ConfirmReceiverByTelQRCodeActivity.this);
                builder.setMessage(errMsg);
                builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

            }
        }
    }

    /**
     * Clears the shared locker lists before parsing, so they stay empty when the reply does not
     * parse; returns true only after every field and box has been read.
     */
    private static boolean GetPublicStatusbyLockerModelsFromJsonArray(String jsonString){

        boolean haveDL = false;

        try {
            GData.ListLocker.clear();
            GData.LockerBoxId.clear();
            global.Locker = null;

            GData.ListPublicStatusbyLocker.clear();
            JSONObject resp = new JSONObject(jsonString);

            Log.d("GetStatusBox", "lockerCode=" + resp.getString("lockerCode"));

            PublicStatusbyLockerModels Plb = new PublicStatusbyLockerModels();
            Plb.lockerID = resp.getString("lockerID");
            Plb.lockerCode = resp.getString("lockerCode");
            Plb.lockerName = resp.getString("lockerName");
            Plb.lockerTypeCode = resp.getString("lockerTypeCode");
            Plb.registryCode = resp.getString("registryCode");
            Plb.publicName = resp.getString("publicName");

            Plb.lockerPassword = resp.getString("lockerPassword");
            Plb.lockerAddress = resp.getString("lockerAddress");

            Plb.zoneID = resp.getString("zoneID");
            Plb.lockerLat = resp.getString("lockerLat");
            Plb.lockerLon = resp.getString("lockerLon");

            Plb.lockerActive = resp.getString("lockerActive");
            Plb.lockerqtybox =  resp.getInt("lockerqtybox");

            // The box array is taken as text and parsed again into its own JSONArray.
            JSONArray listArrayPL = new JSONArray(resp.getString("PublicAllBoxId"));

            for (int p = 0; p < listArrayPL.length(); p++) {
                JSONObject subPBox = listArrayPL.getJSONObject(p);

                Log.d("GetStatusBox", "boxID=" + subPBox.getString("boxID"));

                PublicAllBoxIdModels PL = new PublicAllBoxIdModels();
                PL.boxID = subPBox.getString("boxID");
                PL.UserDeliveryID = subPBox.getString("UserDeliveryID");
                PL.NameDelivery = subPBox.getString("NameDelivery");
                PL.TelDelivery = subPBox.getString("TelDelivery");
                PL.UserReceiveID = subPBox.getString("UserReceiveID");
                PL.NameReceive = subPBox.getString("NameReceive");

                PL.TelReceive = subPBox.getString("TelReceive");
                PL.statusBox = subPBox.getString("statusBox");
                PL.createdDate = subPBox.getString("createdDate");
                PL.transnumDelivery = subPBox.getString("transnumDelivery");
                try{
                    // When global.Feature is 0, or the key is missing, sentby is "other"
                    // regardless of the reply.
                    if(global.Feature == 0) {
                        PL.sentby = "other";
                    }else{
                        PL.sentby = subPBox.getString("sentby");
                    }
                }catch (Exception e){
                    PL.sentby = "other";
                }


                Plb.PublicAllBoxId.add(PL);
            }

            GData.ListPublicStatusbyLocker.add(Plb);

            // Copies the count and password into global for later screens, and takes the locker
            // code from the reply rather than from the scan.
            global.Lockerqtybox = Plb.lockerqtybox;
            global.LockerPassword = Plb.lockerPassword;

            global.LockerCode = Plb.lockerCode;
            LockerModel.lockerCode = Plb.lockerCode;

            haveDL = true;

            Log.d("GetStatusBox", "GetOK");
            return haveDL;

        } catch (JSONException e)
        {
            e.printStackTrace();
            Log.d("GetStatusBox", "ex1=" + e.getMessage());
            return haveDL;
        }
    }

    /**
     * Loads the full box status of the current locker as seen by the sender, decides from the
     * boxes' authorization whether access is allowed, and opens the screen for the current mode.
     */
    public class CALL_API_GetAllStatusBoxLocker extends AsyncTask<String, Void, String> {
        String Tag2 = "GetStatusBox1";

        boolean accessBox = false;
        String jsonString = "";
        int statusCode = 0;
        JSONModels RtM = new JSONModels();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            progressDialog = new ProgressDialog(ConfirmReceiverByTelQRCodeActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getText(R.string.wait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... param) {

            // Needs both a sender and a receiver; ReceiverModel.id is filled by
            // GetCondoRegisterbylockerFromJson during the earlier lookup.
            if (SenderModel.id.equals("") || ReceiverModel.id.equals("")) {
                Intent intent = new Intent(getApplication(), MainActivity.class);
                startActivity(intent);
                finish();
                progressDialog.dismiss();
                return jsonString;
            }

            String url = global.Base_url_Twister_API+"/LockerInfo/GetAllStatusBoxLocker?";
            // Identifies the caller by SenderModel.telephone, not by the entered receiver number.
            url+= "LockerCode="+ global.LockerCode+"&Telnum="+ SenderModel.telephone;
            Log.d(Tag2, "url=" + url);

            try {

                RtM = new ReadJSON().getHttpsGet_JSONArray(url, new JSONArray(),"");
                statusCode = RtM.statusCode;

                Log.d(Tag2, "statusCode1=" + statusCode);
                Log.d(Tag2, "responseBody1=" + RtM.responseBody);

            } catch (Exception e) {
                Log.d(Tag2, "ex1=" + e.getStackTrace());
                Log.d(Tag2, "ex2=" + e.getMessage());
            }

            try {

                if (statusCode == 200) {
                    jsonString = RtM.responseBody;
                    Log.d(Tag2, "jsonString=" + jsonString);

                    if (jsonString != null) {
                        // accessBox is false both for a "NotAccess" authorization and for a parse
                        // failure; the list check below tells these apart.
                        accessBox = GetAllStatusBoxLockerModelsFromJsonArray(jsonString);
                        if (GData.ListAllStatusBoxLocker.isEmpty()) {
                            statusCode = 500; // not parsed: the network message, not the not-owner one
                        }
                    } else {
                        statusCode = 500;
                    }

                }
            } catch (Exception e) {
                Log.d(Tag2, "ex3=" + e.getStackTrace());
                Log.d(Tag2, "ex4=" + e.getMessage());
                // Any exception here forces the network message instead of the not-owner message.
                statusCode = 500;

                if (SenderModel.id.equals("") || ReceiverModel.id.equals("")) {
                    Intent intent = new Intent(getApplication(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            return jsonString;

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Dismiss the progress dialog
            progressDialog.dismiss();
            // Without a sender or receiver doInBackground has already gone to the menu
            if (isFinishing()) return;

            Log.d(Tag2, "result=" + result);
            Log.d(Tag2, "accessBox=" + accessBox);

            if (accessBox && statusCode == 200) {

                // OpenBox and the insert/take-out modes start their screen without finishing this
                // one; OpenBox_MoreBoxId20 chains a second request instead.
                switch (GData.processParcelStatus) {

                    case OpenBox:
                        startActivity(new Intent(getApplication(), OpenParcelBoxActivity.class));
                        break;

                    case InsertParcel:
                        startActivity(new Intent(getApplication(), OpenLockerActivity.class));
                        break;

                    case TakeOutParcel:
                        startActivity(new Intent(getApplication(), OpenLockerActivity.class));
                        break;

                    case OpenBox_MoreBoxId20:
                        // The list screen is opened from that task's onPostExecute, which also
                        // finishes this activity.
                        new GetPublicStatusbyLocker().execute();
                        break;
                }

                Log.d(Tag2, "accessBox OK");
            } else {
                String errMsg = "";
                // Status 200 here means the reply parsed but the last box was "NotAccess", so the
                // not-owner message is shown; any other status gets the network message.
                errMsg += (statusCode == 200) ? "ไม่อนุญาตให้เอาพัสดุเข้าตู้นี้ เนื่องจากไม่ใช่เจ้าของตู้ค่ะ" : "เครือข่ายขัดข้อง กรุณาตรวจสอบการเชื่อมต่อเครือข่ายอินเตอร์เน็ตค่ะ";

                AlertDialog.Builder builder= new AlertDialog.Builder(ConfirmReceiverByTelQRCodeActivity.this);
                builder.setMessage(errMsg);
                builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

            }
        }
    }

    /**
     * Clears the shared lists first and adds the single locker model only after the full parse, so
     * an empty ListAllStatusBoxLocker signals failure to the caller.
     */
    private static boolean GetAllStatusBoxLockerModelsFromJsonArray(String jsonString){

        boolean haveDL = false;

        try {
            GData.ListLocker.clear();
            GData.LockerBoxId.clear();
            global.Locker = null;

            GData.ListAllStatusBoxLocker.clear();
            JSONObject resp = new JSONObject(jsonString);

            Log.d("GetDLStatusBox", "lockerCode=" + resp.getString("lockerCode"));

            AllStatusBoxLockerModels Alb = new AllStatusBoxLockerModels();
            Alb.lockerID = resp.getString("lockerID");
            Alb.lockerCode = resp.getString("lockerCode");
            Alb.lockerName = resp.getString("lockerName");
            Alb.lockerTypeCode = resp.getString("lockerTypeCode");
            Alb.registryCode = resp.getString("registryCode");
            Alb.publicName = resp.getString("publicName");

            Alb.lockerPassword = resp.getString("lockerPassword");
            Alb.lockerAddress = resp.getString("lockerAddress");

            Alb.zoneID = resp.getString("zoneID");
            Alb.lockerLat = resp.getString("lockerLat");
            Alb.lockerLon = resp.getString("lockerLon");

            Alb.lockerActive = resp.getString("lockerActive");
            Alb.lockerqtybox =  resp.getInt("lockerqtybox");
            Alb.mappingID = resp.getString("mappingID");
            Alb.userID = resp.getString("userID");
            Alb.userType =  resp.getString("userType");

            // Emptied before filling, so the model holds only the boxes from this reply.
            Alb.LockerBoxId.clear();

            JSONArray listArray = new JSONArray(resp.getString("LockerBoxId"));

            // Authorization of the last box decides access to the locker
            String access = "";
            // Example: boxes with authorize "NotAccess" then any other value end with access set
            // to the other value and return true; an empty box list leaves access "" and also
            // returns true.
            for (int i = 0; i < listArray.length(); i++) {
                JSONObject sub = listArray.getJSONObject(i);

                Log.d("GetDLStatusBox", "boxID=" + sub.getString("boxID"));

                LockerBoxIdModels lbm = new LockerBoxIdModels();
                lbm.boxID = sub.getString("boxID");
                lbm.accessID = sub.getString("accessID");
                lbm.statusAccess = sub.getString("statusAccess");

                lbm.authorize = sub.getString("authorize");
                lbm.statusBox = sub.getString("statusBox");
                lbm.customerUserId = sub.getString("customerUserId");
                lbm.transnumDelivery = sub.getString("transnumDelivery");
                access = lbm.authorize;


                // Each box carries its own POId array, read from its text the same way as the box
                // list.
                JSONArray listArrayPOId = new JSONArray(sub.getString("POId"));

                for (int j = 0; j < listArrayPOId.length(); j++) {
                    JSONObject subPOId = listArrayPOId.getJSONObject(j);


                    POIdModels pom = new POIdModels();
                    pom.id = subPOId.getString("id");
                    pom.createDate = subPOId.getString("createDate");
                    pom.customerUserId = subPOId.getString("customerUserId");
                    lbm.POId.add(pom);
                }


                Alb.LockerBoxId.add(lbm);
            }

            GData.ListAllStatusBoxLocker.add(Alb);

            global.Lockerqtybox = Alb.lockerqtybox;
            global.LockerPassword = Alb.lockerPassword;
            LockerModel.lockerqtybox = Alb.lockerqtybox;
            // Stored in global.LockerAuthorize for later screens; only the exact value "NotAccess"
            // denies access.
            global.LockerAuthorize = access;
            if(global.LockerAuthorize.equals("NotAccess")){
                haveDL = false;
            }else{
                haveDL = true;
            }

            Log.d("GetDLStatusBox", "GetOK");
            return haveDL;

        } catch (JSONException e)
        {
            e.printStackTrace();
            Log.d("GetDLStatusBox", "ex1=" + e.getMessage());
            return haveDL;
        }
    }

    /**
     * Shows a dialog with a single OK button whose clicks go to the given listener, which must
     * dismiss the dialog itself if needed.
     */
    private void showDialogOK(String Message,DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ConfirmReceiverByTelQRCodeActivity.this)
                .setMessage(Message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(),listener)
                .create()
                .show();
    }

    /**
     * Posts to the UI thread, so it can be called from any thread; the dialog has a title, text
     * and one positive button with no click handling.
     */
    private void showMessageBox(final String title, final String content, final String OK) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(ConfirmReceiverByTelQRCodeActivity.this)
                        .title(title)
                        .content(content)
                        .positiveText(OK)
                        .show();

            }
        });
    }

}
