/*
 * Shows one locker box (its number, the locker code and the current receiver's name) and starts
 * either the insert-parcel or the take-out-parcel flow. Insert opens a receiver-confirmation
 * screen chosen by global.Feature. Take-out opens ScanQRcodeActivity, and the returned text goes
 * through onActivityResult to processQRcode, which compares it with global.LockerCode. On a match,
 * GetAllStatusBoxLocker fetches the locker's status for the sender's phone number off the UI
 * thread and parses it into the shared GData and global state. It then opens OpenLockerActivity
 * when access is allowed; otherwise a dialog shows a refusal or network message. The chosen mode
 * is held in the static processParcelStatus and mirrored to GData.processParcelStatus.
 */
package th.co.melvidor.TwBoxManager.Sender;

import android.app.Activity;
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
import th.co.melvidor.TwBoxManager.LockerActivity.LockerStatus.LockerStatusActivity;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.Models.AllStatusBoxLockerModels;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.POIdModels;
import th.co.melvidor.TwBoxManager.OpenBox.OpenLockerActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmReceiverByTelActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmReceiverByTelQRCodeActivity;
import th.co.melvidor.TwBoxManager.ScanQRcode.ScanQRcodeActivity;
import th.co.melvidor.TwBoxManager.global;

public class TakeOutParcelActivity extends AppCompatActivity {
   static private String TAG = "TakeOutParcel";
    private static final int REQUEST_CODE_QR_SCAN = 101;
    /**
     * Static, so it outlives this activity instance and keeps the last chosen mode while the
     * process lives. processQRcode has no case for Idel, so a scan in that mode does nothing.
     */
    private static ProcessParcelStatus processParcelStatus = ProcessParcelStatus.Idel;
    public enum ProcessParcelStatus {
        Idel,
        OpenBox,
        InsertParcel,
        TakeOutParcel,
    }

   /**
    * Created in onPreExecute and dismissed in onPostExecute of each GetAllStatusBoxLocker run; a
    * new run replaces the reference.
    */
   ProgressDialog progressDialogAPI;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takeout_parcel);


        TextView tv_box = findViewById(R.id.tv_box);
        tv_box.setText("ช่องที่ " + global.BoxID);

        TextView tv_lockerID_Status = findViewById(R.id.tv_lockerID_Status);
            tv_lockerID_Status.setText("จัดการพัสดุตู้ " + global.LockerCode);

        TextView tv_Receiver = findViewById(R.id.tv_Receiver);
            tv_Receiver.setText(GData.Receiver.NameReceive);

        Button button = findViewById(R.id.btn_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back by starting LockerStatusActivity and finishing, so this screen does
                // not stay on the back stack.
                Intent intent = new Intent(getApplication(), LockerStatusActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button btn_InsertParcel = findViewById(R.id.btn_InsertParcel);
        btn_InsertParcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The static field drives processQRcode in this class, while the GData copy is
                // shared state outside it; both are set before leaving.
                processParcelStatus = ProcessParcelStatus.InsertParcel;
                GData.processParcelStatus = GData.ProcessParcelStatus.InsertParcel;

                // Feature 0 opens ConfirmReceiverByTelActivity, and any other value opens
                // ConfirmReceiverByTelQRCodeActivity.
                if (global.Feature == 0) {
                    Intent intent = new Intent(getApplication(), ConfirmReceiverByTelActivity.class);
                    startActivity(intent);
                } else{
                    Intent intent = new Intent(getApplication(), ConfirmReceiverByTelQRCodeActivity.class);
                    startActivity(intent);
                }
            }
        });


         Button btn_TakeOutParcel = findViewById(R.id.btn_TakeOutParcel);
        // An empty receiver name hides the take-out button. INVISIBLE keeps the button's space in
        // the layout, while its underline is removed with GONE. The listener below is still
        // attached but cannot be clicked while the button is invisible.
        if(GData.Receiver.NameReceive.equals("")){
            btn_TakeOutParcel.setVisibility(View.INVISIBLE);
            Button btn_TakeOutParcel_line = findViewById(R.id.btn_underline);
            btn_TakeOutParcel_line.setVisibility(View.GONE);

        }
        btn_TakeOutParcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processParcelStatus = ProcessParcelStatus.TakeOutParcel;
                GData.processParcelStatus = GData.ProcessParcelStatus.TakeOutParcel;
                CallQRcodeScanner();
            }
        });
    }

    private void CallQRcodeScanner() {
        // Resets the scanner's prompt selector so the scanner keeps its default label instead of
        // the registration-card prompt.
        global.WhatScanQrCode =0;
        Intent intent = new Intent(getApplication(), ScanQRcodeActivity.class);
        // Request code 2 is the value onActivityResult matches for this scanner, whose text
        // arrives under "barcode_text".
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as when the scanner is closed with back or its close button,
        // is only logged and leaves this screen unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // handle scan result
            if (requestCode == 2) {
                if (data == null)
                    return;
                //Getting the passed result
                final String result = data.getStringExtra("barcode_text");
                Log.d(TAG, "barcode_text1="+result);
                Log.d(TAG, "Scan OK");
                processQRcode(result);

            } else if (requestCode == REQUEST_CODE_QR_SCAN) {
                if (data == null)
                    return;
                //Getting the passed result
                final String result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
                Log.d(TAG, "Have scan result in your app activity :" + result);
                Log.d(TAG, "barcode_text1="+result);
                Log.d(TAG, "Scan OK");
                processQRcode(result);
            }
        }else{
            Log.d(TAG, "COULD NOT GET A GOOD RESULT.");
            if (data == null)
                return;


            Log.d(TAG, "=================COULD NOT GET A GOOD RESULT.");

        }
    }

    /**
     * All three modes run the same check: the scanned text must equal global.LockerCode exactly,
     * case and spaces included. For example, with LockerCode "L01", scanning "L01" starts
     * GetAllStatusBoxLocker, while "l01" or "L01 " shows the scan-correct warning. Idel falls out
     * of the switch with no effect.
     */
    void processQRcode(String barcode_text) {

        switch (processParcelStatus) {
            case OpenBox:
                Log.d(TAG, "processParcelStatus=OpenBox");
                Log.d(TAG, "barcode_text="+barcode_text);

                if(barcode_text.equals(global.LockerCode)){
                    Log.d(TAG, "barcode match");
                    new GetAllStatusBoxLocker().execute();
                }else {
                    Log.d(TAG, "barcode not match");
                    String Title = getResources().getText(R.string.text_worning).toString();
                    String Message = getResources().getText(R.string.text_plsScanQRCorrect).toString();
                    String OK = getResources().getText(R.string.text_ok).toString();
                    showMessageBox(Title,Message,OK);
                }

                break;
            case InsertParcel:
                if(barcode_text.equals(global.LockerCode)){
                    Log.d(TAG, "barcode match");
                    new GetAllStatusBoxLocker().execute();
                }else {
                    Log.d(TAG, "barcode not match");
                    String Title = getResources().getText(R.string.text_worning).toString();
                    String Message = getResources().getText(R.string.text_plsScanQRCorrect).toString();
                    String OK = getResources().getText(R.string.text_ok).toString();
                    showMessageBox(Title,Message,OK);
                }
                break;
            case TakeOutParcel:
                if(barcode_text.equals(global.LockerCode)){
                    Log.d(TAG, "barcode match");
                    new GetAllStatusBoxLocker().execute();
                }else {
                    Log.d(TAG, "barcode not match");
                    String Title = getResources().getText(R.string.text_worning).toString();
                    String Message = getResources().getText(R.string.text_plsScanQRCorrect).toString();
                    String OK = getResources().getText(R.string.text_ok).toString();
                    showMessageBox(Title,Message,OK);
                }
                break;


        }

    }



    /**
     * OpenLockerActivity is started on top without finishing this screen, so returning from it
     * lands back here.
     */
    void ForOpenLockerProcess() {
        Intent intent = new Intent(getApplication(), OpenLockerActivity.class);
        startActivity(intent);

    }



    /**
     * Fields are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards on the UI thread. statusCode stays 0 when no HTTP response was obtained, and
     * accessBox stays false unless parsing completes with access granted.
     */
    public class GetAllStatusBoxLocker extends AsyncTask<String, Void, String> {

        String Tag2 = "GetStatusBox";
        boolean accessBox = false;
        String jsonString = "";
        int statusCode = 0;
        JSONModels RtM = new JSONModels();


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the wait dialog stays up until onPostExecute dismisses it.
            progressDialogAPI = new ProgressDialog(TakeOutParcelActivity.this);
            progressDialogAPI.setCancelable(false);
            progressDialogAPI.setMessage(getResources()
                    .getText(R.string.wait));
            progressDialogAPI.show();

        }

        @Override
        protected String doInBackground(String... parameter) {

            // With an empty sender id the request is skipped and MainActivity is started.
            // onPostExecute still runs afterwards and, with statusCode still 0, shows the network
            // message.
            if (GData.Sender.id.equals("")) {
                Intent intent = new Intent(getApplication(), MainActivity.class);
                startActivity(intent);
                finish();
                progressDialogAPI.dismiss();
                return jsonString;
            }
            String url = global.Base_url_Twister_API + "/LockerInfo/GetAllStatusBoxLocker?";
            // The query carries the locker code that passed the scan check and the sender's
            // telephone, appended to the URL as they are.
            url = url + "LockerCode=" + global.LockerCode + "&Telnum=" + GData.Sender.telephone  ;

            Log.d(Tag2,"url="+url);
                try {
                    // A thrown exception leaves statusCode at 0 and RtM as the model created with
                    // the task, so the 200 check below skips parsing.
                    RtM = new ReadJSON().getHttpsGet_JSONArray(url, new JSONArray(), "");
                    statusCode = RtM.statusCode;
                    Log.d(Tag2, "statusCode=" + statusCode);
                } catch (Exception ex) {
                    Log.d(Tag2, "ex1=" + ex.getStackTrace());
                    Log.d(Tag2, "ex2=" + ex.getMessage());
                }


                try {

                    // Only a 200 response is parsed. The parser clears the shared lists first and
                    // adds the locker only after every field was read. An empty
                    // ListAllStatusBoxLocker afterwards therefore means parsing stopped partway.
                    if (statusCode == 200) {
                        jsonString = RtM.responseBody;
                        // The response holds the locker password, so only its presence is logged
                        Log.d(Tag2, "jsonString received=" + (jsonString != null));

                        if (jsonString != null ) {
                            accessBox = GetAllStatusBoxLockerModelsFromJsonArray(jsonString);
                            if (GData.ListAllStatusBoxLocker.isEmpty()) {
                                statusCode = 500; // not parsed: the network message, not the not-owner one
                            }
                        } else {
                            statusCode = 500;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception escaping this block, including one thrown out of the parser,
                    // turns the result into a network failure.
                    Log.d(Tag2, "ex3=" + ex.getStackTrace());
                    Log.d(Tag2, "ex4=" + ex.getMessage());
                    statusCode = 500;
                    // On an error without a known sender and receiver, go to main.
                    if (GData.Sender.id.equals("") || GData.Receiver.id.equals("")) {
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
            progressDialogAPI.dismiss();
            Log.d(Tag2, "accessBox="+accessBox);

            // Both are required: a 200 with accessBox false means the server answered but the last
            // box is marked NotAccess.
            if (accessBox == true && statusCode == 200) {

                ForOpenLockerProcess();
                Log.d(Tag2, "accessBox OK");

            } else {

                // Access denied or network failure: show an alert dialog
                String message = "";
                // At this point a statusCode of 200 can only mean access was refused, so the
                // not-owner message is used. Every other value shows the check-network text: 0 for
                // no response, 500 set above, or a code such as 404 from the server.
                if (statusCode == 200) {
                    message = message + "ไม่อนุญาตให้เอาของเข้าตู้ล็อคเกอร์นี้ เนื่องจากไม่ใช่เจ้าของค่ะ";
                } else {
                    message = message + getResources().getText(R.string.text_checkNetwork).toString();
                }
                showDialogOK(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a positive button exists, so this just closes the dialog.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        }
                );


            }
        }


    }


    /**
     * Parses one locker object into a new AllStatusBoxLockerModels and adds it to
     * GData.ListAllStatusBoxLocker. It also copies the locker's box count and password into global
     * and returns whether access is allowed. A missing key or wrong type raises JSONException,
     * caught below; the result then stays false and the cleared shared lists stay empty.
     */
    private static boolean GetAllStatusBoxLockerModelsFromJsonArray(String jsonstring) {
        boolean Rt = false;

        try {
            GData.ListLocker.clear();
            GData.LockerBoxId.clear();
            global.Locker = null;
            GData.ListAllStatusBoxLocker.clear();
            JSONObject jObj = new JSONObject(jsonstring);
            Log.d("GetDLStatusBox", "lockerCode=" + jObj.getString("lockerCode"));

            AllStatusBoxLockerModels allstatusboxlockermodels = new AllStatusBoxLockerModels();
            allstatusboxlockermodels.lockerID = jObj.getString("lockerID");
            allstatusboxlockermodels.lockerCode = jObj.getString("lockerCode");
            allstatusboxlockermodels.lockerName = jObj.getString("lockerName");
            allstatusboxlockermodels.lockerTypeCode = jObj.getString("lockerTypeCode");
            allstatusboxlockermodels.registryCode = jObj.getString("registryCode");
            allstatusboxlockermodels.publicName = jObj.getString("publicName");
            allstatusboxlockermodels.lockerPassword = jObj.getString("lockerPassword");
            allstatusboxlockermodels.lockerAddress = jObj.getString("lockerAddress");
            allstatusboxlockermodels.zoneID = jObj.getString("zoneID");
            allstatusboxlockermodels.lockerLat = jObj.getString("lockerLat");
            allstatusboxlockermodels.lockerLon = jObj.getString("lockerLon");
            allstatusboxlockermodels.lockerActive = jObj.getString("lockerActive");
            // getInt accepts a number or a numeric string such as "12". Other text fails the whole
            // parse.
            allstatusboxlockermodels.lockerqtybox = jObj.getInt("lockerqtybox");
            allstatusboxlockermodels.mappingID = jObj.getString("mappingID");
            allstatusboxlockermodels.userID = jObj.getString("userID");
            allstatusboxlockermodels.userType = jObj.getString("userType");


            allstatusboxlockermodels.LockerBoxId.clear();
             // getString turns a nested array into its JSON text. LockerBoxId therefore parses the
             // same whether the server sends a real array or an array encoded as a string, and
             // POId below is read the same way.
             JSONArray LockerBoxId = new JSONArray(jObj.getString("LockerBoxId"));
            String authorize ="";
            for (int i = 0; i < LockerBoxId.length(); i++) {
                JSONObject pom = LockerBoxId.getJSONObject(i);
                Log.d("GetDLStatusBox", "boxID=" + pom.getString("boxID"));
                LockerBoxIdModels lockerboxidmodels = new LockerBoxIdModels();
                lockerboxidmodels.boxID = pom.getString("boxID");
                lockerboxidmodels.accessID = pom.getString("accessID");
                lockerboxidmodels.statusAccess = pom.getString("statusAccess");
                lockerboxidmodels.authorize = pom.getString("authorize");
                lockerboxidmodels.statusBox = pom.getString("statusBox");
                lockerboxidmodels.customerUserId = pom.getString("customerUserId");
                lockerboxidmodels.transnumDelivery = pom.getString("transnumDelivery");
                authorize = lockerboxidmodels.authorize;

                JSONArray POId = new JSONArray(pom.getString("POId"));
                for (int y = 0; y < POId.length(); y++) {
                    JSONObject pom2 = POId.getJSONObject(y);
                    POIdModels poIdModels = new POIdModels();
                    poIdModels.id = pom2.getString("id");
                    poIdModels.createDate = pom2.getString("createDate");
                    poIdModels.customerUserId = pom2.getString("customerUserId");

                    // POId entries are attached to their box and each box to the locker. Nothing
                    // from these loops reaches GData until the add below.
                    lockerboxidmodels.POId.add(poIdModels);
                }


                allstatusboxlockermodels.LockerBoxId.add(lockerboxidmodels);


            }


            GData.ListAllStatusBoxLocker.add(allstatusboxlockermodels);
            // The box count and password go into static fields of global, where they outlive this
            // activity.
            global.Lockerqtybox = allstatusboxlockermodels.lockerqtybox;
            global.LockerPassword = allstatusboxlockermodels.lockerPassword;
            global.Locker.lockerqtybox = allstatusboxlockermodels.lockerqtybox;
            // The authorization of the last box decides access
            global.LockerAuthorize =authorize;

            // Only the exact text NotAccess denies access. A box list ending in NotAccess gives
            // false, and one ending in any other value gives true even if earlier boxes are
            // NotAccess. With no boxes, authorize keeps its initial value and access is granted.
            if (global.LockerAuthorize.equals("NotAccess")){

                Rt = false;
            } else{

                Rt = true;
            }


            Log.d("GetDLStatusBox", "GetOK");


        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("GetDLStatusBox", "ex1=" + e.getMessage());
        }


        return Rt;
    }



    /**
     * Called from onPostExecute, which runs on the UI thread, so the AlertDialog is built
     * directly.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), okListener)
                .create()
                .show();
    }

    /**
     * Posts through runOnUiThread, so it can be called from any thread; processQRcode uses it for
     * the mismatch warning.
     */
    private void showMessageBox(final String title, final String content, final String positiveText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new MaterialDialog.Builder(TakeOutParcelActivity.this)
                        .title(title)
                        .content(content)
                        .positiveText(positiveText)
                        .show();
            }
        });
    }


}
