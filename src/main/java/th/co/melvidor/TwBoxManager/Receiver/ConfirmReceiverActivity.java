/*
 * Confirms a parcel receiver and checks by QR scan that the user may open the scanned locker.
 * onCreate shows the receiver's name, and Confirm starts ScanQRcodeActivity. onActivityResult
 * passes the scanned text to processQRcode, which acts on GData.processParcelStatus and starts the
 * GetAllStatusBoxLocker task. That task shows a blocking progress dialog and sends an HTTPS GET
 * built from global.LockerCode and the sender's telephone. It parses the reply into the shared
 * GData and global state, then opens OpenShareBoxActivity or OpenLockerActivity, or shows a
 * refusal or network-error dialog.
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
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JSONModels;
import th.co.melvidor.TwBoxManager.API.ReadJSON;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.Models.AllStatusBoxLockerModels;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.POIdModels;
import th.co.melvidor.TwBoxManager.OpenBox.OpenLockerActivity;
import th.co.melvidor.TwBoxManager.OpenBox.OpenShareBoxActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.ScanQRcode.ScanQRcodeActivity;
import th.co.melvidor.TwBoxManager.global;

public class ConfirmReceiverActivity extends AppCompatActivity {
    Button btn_Confirm, btn_Delete;
    String TAG = "ConfirmReceive";
    /**
     * Shared by every GetAllStatusBoxLocker run: onPreExecute creates and shows it, and
     * onPostExecute dismisses it, so a second task started before the first ends replaces the
     * reference.
     */
    ProgressDialog progressDialogAPI;


    /**
     * processQRcode and onPostExecute act only on OpenBox, InsertParcel and TakeOutParcel; a state
     * without a case does nothing in either switch.
     */
    public enum ProcessPacelStatus {
        Idel,OpenBox,InsertParcel,TakeOutParcel,InsertParcel_MoreBoxId20
    }

    private static ProcessPacelStatus processParcelStatus = ProcessPacelStatus.Idel;
    /**
     * onActivityResult reads the scanner library's extra for this code, while CallQRcodeScanner
     * launches with code 2 and its result is read from "barcode_text".
     */
    private static final int REQUEST_CODE_QR_SCAN = 101;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_receiver);
        ((TextView)findViewById(R.id.tv_Receiver)).setText(GData.Receiver.firstName + " " + GData.Receiver.lastName);
        findViewById(R.id.btn_Confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallQRcodeScanner();
            }
        });
        // Back returns to ConfirmReceiverByTelActivity, the telephone entry screen, after clearing
        // the receiver.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GData.Receiver = null;
                GData.Receiver.telephone = "";
                Intent intent = new Intent(getApplication(), ConfirmReceiverByTelActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity before the telephone screen is started, so
        // this screen is not left on the back stack.
        super.onBackPressed();
        GData.Receiver = null;
        GData.Receiver.telephone = "";
        Intent intent = new Intent(getApplication(), ConfirmReceiverByTelActivity.class);
        startActivity(intent);
    }

    private void CallQRcodeScanner(){
        // Resets the shared scan-mode flag to 0 before the scanner opens; request code 2 sends the
        // result to the first branch of onActivityResult.
        global.WhatScanQrCode = 0;
        Intent intent = new Intent(getApplication(), ScanQRcodeActivity.class);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a non-null Intent reaches processQRcode; cancelled or failed scans
        // are only logged.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 2) {
                if (data == null) {
                    return;
                }
                String barcode_text = data.getStringExtra("barcode_text");
                Log.d(TAG, "barcode_text1="+barcode_text);
                Log.d(TAG, "Scan OK");
                processQRcode(barcode_text);
            }else  if (requestCode == REQUEST_CODE_QR_SCAN) {
                if (data == null) {
                    return;
                }
                // This key is the result extra of the com.blikoon QR scanner library.
                String barcode_text = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
                Log.d(TAG, "Have scan result in your app activity :" + barcode_text);
                Log.d(TAG, "barcode_text1="+barcode_text);
                Log.d(TAG, "Scan OK");
                processQRcode(barcode_text);
            }
        }
        else{
            Log.d(TAG, "COULD NOT GET A GOOD RESULT.");
            if (data == null) {
                return;
            }
            Log.d(TAG, "=================COULD NOT GET A GOOD RESULT.");
        }
    }

    void processQRcode(String barcode_text){
        // OpenBox adopts the scan as the new locker code. InsertParcel and TakeOutParcel require
        // the scan to equal the code stored earlier, for example stored "A1" and scanned "A2"
        // shows a warning and makes no network call.
        switch (GData.processParcelStatus)
        {
            case OpenBox:
                global.LockerCode = barcode_text;
                Log.d(TAG, "processParcelStatus=OpenBox");
                Log.d(TAG, "barcode_text="+barcode_text);
                new ConfirmReceiverActivity.GetAllStatusBoxLocker().execute();
                break;
            case InsertParcel:
                if(barcode_text.equals(global.LockerCode)){
                    Log.d(TAG, "barcode1 match");
                    new ConfirmReceiverActivity.GetAllStatusBoxLocker().execute();
                }else {
                    Log.d(TAG, "barcode not match");
                    showMessageBox(this.getResources().getText(R.string.text_worning).toString() ,
                            this.getResources().getText(R.string.text_plsScanQRCorrect).toString() ,this.getResources().getText(R.string.text_ok).toString());
                }
                break;
            case TakeOutParcel:
                if(barcode_text.equals(global.LockerCode)){
                    Log.d(TAG, "barcode2 match");
                    new ConfirmReceiverActivity.GetAllStatusBoxLocker().execute();
                }else {
                    Log.d(TAG, "barcode not match");
                    showMessageBox(this.getResources().getText(R.string.text_worning).toString() ,
                            this.getResources().getText(R.string.text_plsScanQRCorrect).toString() ,this.getResources().getText(R.string.text_ok).toString());
                }
                break;

        }
    }

    ////////////// เช็คว่ามีสิทธ์มั๊ย
    private static boolean GetAllStatusBoxLockerModelsFromJsonArray(String json){
        // rt stays false unless parsing reaches the authorize check, so a JSONException returns
        // false. The shared lists are cleared first, so an exception before the add below leaves
        // ListAllStatusBoxLocker empty, which doInBackground treats as a failed request.
        boolean rt =false;
        try
        {
            GData.ListLocker.clear();
            GData.LockerBoxId.clear();
            global.Locker=null;
            GData.ListAllStatusBoxLocker.clear();

            JSONObject jsonObj = new JSONObject(json);
            Log.d("GetDLStatusBox", "lockerCode="+jsonObj.getString("lockerCode"));
            AllStatusBoxLockerModels AllS = new AllStatusBoxLockerModels();
            AllS.lockerID = jsonObj.getString("lockerID");
            AllS.lockerCode = jsonObj.getString("lockerCode");
            AllS.lockerName= jsonObj.getString("lockerName");
            AllS.lockerTypeCode= jsonObj.getString("lockerTypeCode");
            AllS.registryCode= jsonObj.getString("registryCode");
            AllS.publicName= jsonObj.getString("publicName");
            AllS.lockerPassword= jsonObj.getString("lockerPassword");
            AllS.lockerAddress= jsonObj.getString("lockerAddress");
            AllS.zoneID= jsonObj.getString("zoneID");
            AllS.lockerLat= jsonObj.getString("lockerLat");
            AllS.lockerLon= jsonObj.getString("lockerLon");
            AllS.lockerActive= jsonObj.getString("lockerActive");
            AllS.lockerqtybox= jsonObj.getInt("lockerqtybox");
            AllS.mappingID= jsonObj.getString("mappingID");
            AllS.userID= jsonObj.getString("userID");
            AllS.userType= jsonObj.getString("userType");
            AllS.LockerBoxId.clear();
            // Overwritten by each box in the loop, so only the last box's authorize value decides
            // access; with boxes "Access" then "NotAccess" the result is denied.
            String authorize="";

            // The box list is read as a string and parsed again, so the field may arrive as a JSON
            // array or as text holding one.
            JSONArray jsonarrLockerBoxId = new JSONArray(jsonObj.getString("LockerBoxId"));
            for (int j = 0; j < jsonarrLockerBoxId.length(); j++) {
                JSONObject jo = jsonarrLockerBoxId.getJSONObject(j);
                Log.d("GetDLStatusBox", "boxID="+jo.getString("boxID"));
                LockerBoxIdModels boxid = new LockerBoxIdModels();
                boxid.boxID = jo.getString("boxID");
                boxid.accessID = jo.getString("accessID");
                boxid.statusAccess = jo.getString("statusAccess");
                boxid.authorize = jo.getString("authorize");  authorize = boxid.authorize;
                boxid.statusBox = jo.getString("statusBox");
                boxid.customerUserId = jo.getString("customerUserId");
                boxid.transnumDelivery = jo.getString("transnumDelivery");

                // Each box gets its own POId entries; every item must carry id, createDate and
                // customerUserId or the whole parse fails.
                JSONArray jsonPOId = new JSONArray(jo.getString("POId"));
                for (int k = 0; k < jsonPOId.length(); k++) {
                    JSONObject pp = jsonPOId.getJSONObject(k);
                    POIdModels poId = new POIdModels();
                    poId.id = pp.getString("id");
                    poId.createDate = pp.getString("createDate");
                    poId.customerUserId = pp.getString("customerUserId");

                    boxid.POId.add(poId);
                }

                AllS.LockerBoxId.add(boxid);
            }
            GData.ListAllStatusBoxLocker.add(AllS);

            // Copies the locker's box count and password into global, where the open-box screens
            // started afterwards can read them.
            global.Lockerqtybox = AllS.lockerqtybox;
            global.LockerPassword = AllS.lockerPassword;
            global.Locker.lockerqtybox = AllS.lockerqtybox;
            global.LockerAuthorize = authorize;
            // Only the exact value "NotAccess" denies; any other authorize string grants access.
            if(global.LockerAuthorize.equals("NotAccess"))
                rt= false;
            else
                rt= true;

            Log.d("GetDLStatusBox", "GetOK");
        }catch (JSONException ex){
            ex.printStackTrace();
            Log.d("GetDLStatusBox", "ex1="+ex.getMessage());
        }

        return rt;//มีสิทธ์เปิด
    }

    private void showDialogOK(String alerMessage, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ConfirmReceiverActivity.this)
                .setMessage(alerMessage)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), okListener)
                .create()
                .show();
    }

    private void showMessageBox(final String Title,final String Description,final String Btn_Close){
        // Posted to the UI thread so it can be called from a background thread as well as from the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(ConfirmReceiverActivity.this)
                        .title(Title)
                        .content(Description)
                        .positiveText(Btn_Close)
                        .show();
            }
        });
    }



    /**
     * Runs with no parameters; its results reach onPostExecute through the accessBox and
     * statusCode fields as well as the returned string.
     */
    public class GetAllStatusBoxLocker extends AsyncTask<String, Void, String> {
        String Tag2="GetStatusBox";
        boolean accessBox=false;
        String jsonString="";
        JSONModels RtM = new JSONModels();
        /**
         * Stays 0 if the request throws, and 0 is reported as a network failure because it is not
         * 200.
         */
        int statusCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialogAPI = new ProgressDialog(ConfirmReceiverActivity.this);
            // Not cancelable, so the user cannot interact with the screen until onPostExecute
            // dismisses the dialog.
            progressDialogAPI.setCancelable(false);
            progressDialogAPI.setMessage(getResources().getText(R.string.wait));
            progressDialogAPI.show();
        }

        @Override
        protected String doInBackground(String... params) {
            ///////Sender ต้องเป็นสมาชิก
            if(GData.Sender.id.equals("") || GData.Receiver.id.equals("")){
                Intent intent = new Intent(getApplication(), MainActivity.class);
                startActivity(intent);
                finish();

                progressDialogAPI.dismiss();
                return jsonString;
            }
            // LockerCode and Telnum are concatenated into the query string as they are.
            String url = global.Base_url_Twister_API + "/LockerInfo/GetAllStatusBoxLocker?"+"LockerCode="+global.LockerCode+"&Telnum="+ GData.Sender.telephone;
            Log.d(Tag2, "url=" + url);
            try{
                RtM = new ReadJSON().getHttpsGet_JSONArray(url,new JSONArray(),"");
                statusCode = RtM.statusCode;
                Log.d(Tag2, "statusCode="+statusCode);
            }catch (Exception ex){
                Log.d(Tag2, "ex1="+ex.getStackTrace());
                Log.d(Tag2, "ex2="+ex.getMessage());
            }

            try {

                // Only a 200 response is parsed. Any other code, for example 404, is kept and
                // later shown as the network message.
                if(statusCode ==200){
                    jsonString = RtM.responseBody;
                    Log.d(Tag2, "jsonString=" + jsonString);
                    if(jsonString != null) {
                        accessBox = GetAllStatusBoxLockerModelsFromJsonArray(jsonString);
                        if (GData.ListAllStatusBoxLocker.isEmpty()) {
                            statusCode = 500; // not parsed: the network message, not the not-owner one
                        }
                    }else
                        statusCode =500;
                }
            } catch (Exception ex) {
                Log.d(Tag2, "ex3=" + ex.getStackTrace());
                Log.d(Tag2, "ex4=" + ex.getMessage());
                // Any exception while parsing is treated as a failure, whatever status the server
                // returned.
                statusCode = 500;

                ///////Sender ต้องเป็นสมาชิก
                if(GData.Sender.id.equals("") || GData.Receiver.id.equals("")){
                    Intent intent = new Intent(getApplication(), MainActivity.class);
                    startActivity(intent); finish();
                }
            }

            return jsonString;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            progressDialogAPI.dismiss();
            // Without a sender or receiver doInBackground has already gone to the menu
            if (isFinishing()) return;
            Log.d(Tag2, "accessBox="+accessBox);
            // Both conditions are needed, because a 200 reply can still carry a "NotAccess"
            // authorization.
            if(accessBox==true && statusCode==200){
                switch (GData.processParcelStatus)
                {
                    case OpenBox:
                        startActivity(new Intent(getApplication(), OpenShareBoxActivity.class));
                        break;
                    case InsertParcel:
                        startActivity(new Intent(getApplication(), OpenLockerActivity.class));
                        break;
                    case TakeOutParcel:
                        startActivity(new Intent(getApplication(), OpenLockerActivity.class));
                        break;
                }
                Log.d(Tag2, "accessBox OK");
            }else
            {
                String Message="";
                // Status 200 with access refused gives the not-owner message; every other status,
                // including 0 or 500, gives the network message.
                if(statusCode==200) {
                    Message = "" + "ไม่อนุญาตให้เอาพัสดุเข้าตู้นี้ เนื่องจากไม่ใช่เจ้าของตู้ค่ะ";
                } else {
                    Message = "" + "เครือข่ายขัดข้อง กรุณาตรวจสอบการเชื่อมต่อเครือข่ายอินเตอร์เน็ตค่ะ";
                }
                // The dialog's only action is to close it, so the user stays here and can scan
                // again.
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ConfirmReceiverActivity.this);
                builder.setMessage(Message);
                builder.setPositiveButton(ConfirmReceiverActivity.this.getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

            }

        }
    }

}
