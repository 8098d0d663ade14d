/*
 * Lists the boxes of one locker and, when a box is tapped, asks the server for that locker's full
 * box status before moving on to the parcel take-out screen. On create, the box list comes from
 * the first entry of GData.ListPublicStatusbyLocker. A background thread then posts one
 * UpdateListView task, whose onPostExecute builds the row maps and binds the Adapter on the UI
 * thread. A tap copies the chosen box's receiver into GData and global, and GetAllStatusBoxLocker
 * then calls the LockerInfo endpoint and parses the reply into GData.ListAllStatusBoxLocker and
 * the global locker fields. TakeOutParcelActivity opens only when the reply stays 200 and the last
 * parsed box's authorize value is not "NotAccess"; most of this state lives in static GData and
 * global fields shared with other screens.
 */
package th.co.melvidor.TwBoxManager.LockerActivity.LockerStatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import th.co.melvidor.TwBoxManager.Models.PublicAllBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.PublicStatusbyLockerModels;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.ScanQRcode.ScanQRcodeActivity;
import th.co.melvidor.TwBoxManager.Sender.TakeOutParcelActivity;
import th.co.melvidor.TwBoxManager.global;

public class LockerStatusActivity extends AppCompatActivity  {

    /**
     * Request code that onActivityResult matches to read the result extra of the second scanner;
     * CallQRcodeScanner launches with code 2 instead.
     */
    private static final int REQUEST_CODE_QR_SCAN = 101;
    private static String TAG = "LockerList";

    ProgressDialog progressDialogAPI;

    ListView listView;
    /**
     * One map per box, rebuilt by Update_ListView; ListView positions index straight into it, so
     * onItemClick reads the tapped row's boxID from the same position.
     */
    ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> box;
    Adapter adapter;
    String lockerCode ;
    /**
     * Boxes of the first locker entry, set in onCreate; it stays empty when that list is empty,
     * and then Update_ListView never sets an adapter.
     */
    List<PublicAllBoxIdModels> PublicAllBoxId = new ArrayList<PublicAllBoxIdModels>();
    /**
     * Static, so it keeps its value across instances of this activity; processQRcode acts only
     * when it is OpenBox.
     */
    private static ProcessPacelStatus processParcelStatus = ProcessPacelStatus.Idel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_status);

        // Box status is reset to 0 before any tap; a tap sets it to 2, and the status parse sets
        // it to 1 when the chosen box has POId entries.
        global.BoxStatus = 0;
        GData.processParcelStatus = GData.ProcessParcelStatus.InsertParcel;

        Button btn_back = findViewById(R.id.btn_back_LKStatus);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to the locker list explicitly instead of relying on the back stack, then
                // finishes this screen.
                startActivity(new Intent(getApplication(), ListLockerStatusActivity.class));
                finish();
            }
        });

        TextView tv_lockerID = findViewById(R.id.tv_lockerID_Status);
        tv_lockerID.setText(global.LockerCode);

        // Only the first locker entry is used; its code and box list feed every row built by
        // Update_ListView.
        if (GData.ListPublicStatusbyLocker.size() >0) {
            PublicStatusbyLockerModels lbm = GData.ListPublicStatusbyLocker.get(0);
            lockerCode = lbm.lockerCode;
            PublicAllBoxId = lbm.PublicAllBoxId;
        }

        listView = findViewById(R.id.lv_twisterBox);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The boxID is stored as text in the row map, so it is parsed back here; a value
                // that is not a number throws NumberFormatException.
                global.BoxID = Integer.parseInt(Array.get(position).get("boxID"));
                // Only positive box numbers go on; for example, a row with boxID "3" sets
                // global.BoxID to 3 and global.Locker.boxID to "3".
                if (global.BoxID>0) {
                    global.BoxStatus = 2;
                    global.Locker.boxID = String.valueOf(global.BoxID);

                    // When no box matches, Get_PublicAllBoxId returns a new default model rather
                    // than null, so the receiver fields copied below take its default values.
                    PublicAllBoxIdModels PublicAllBoxId = Get_PublicAllBoxId(global.BoxID);

                    GData.Receiver.NameReceive = PublicAllBoxId.NameReceive;
                    GData.Receiver.id = PublicAllBoxId.UserReceiveID;
                    GData.Receiver.telephone = PublicAllBoxId.TelReceive;
                    global.transnumDelivery = PublicAllBoxId.transnumDelivery;

                    // The server reply decides whether this sender may use the box; the take-out
                    // screen opens only from this task's onPostExecute.
                    new GetAllStatusBoxLocker().execute();
                }
            } //onItemClick
        }); //setOnItemClickListener

        processUpdateListView.start();

    } //public void onCreate(Bundle savedInstanceState)

    /**
     * Set by the thread right after posting the task and again in the task's onPostExecute; the
     * loop below ends as soon as it is true.
     */
    boolean updateListView = false;
    /**
     * Posts UpdateListView from a background thread so the list is filled in the task's
     * onPostExecute on the UI thread; the loop repeats once a second only while execute throws
     * before the flag is set.
     */
    Thread processUpdateListView = new Thread() {
        public void run() {
            super.run();

            do {
                try {
                    if (updateListView!=true) {
                        new UpdateListView().execute();
                        updateListView = true;
                    }
                } catch (Exception e) {
                    Log.d("Thread", "UpdateListView="+e.getMessage());
                }

                try {
                    sleep(1000);
                    Log.d("Thread", "UpdateListView Sleep1000");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d("Thread", "ex1:" + e.getMessage());
                }

            } while (updateListView!=true);
            Log.d("Thread", "UpdateListView End Thread");
        }
    };

    @Override
    public void onBackPressed() {
        // Like the back button, opens the locker list instead of returning to whatever screen is
        // below this one.
        super.onBackPressed();
        finish();
        startActivity(new Intent(getApplication(), ListLockerStatusActivity.class));
    }

    /**
     * Scans every locker's boxes for a numeric boxID match and returns the first match's
     * transnumDelivery, or "0" when nothing matches. For example, boxID 5 found in the second
     * locker returns that box's value. Each boxID is parsed with Integer.parseInt, so a
     * non-numeric one throws.
     */
    String Get_TransnumDelivery(int boxID_number) {
        String transnum_delivery = "0";

        if (GData.ListPublicStatusbyLocker.size() >0) {
            for (int i = 0; i < GData.ListPublicStatusbyLocker.size(); i++) {
                PublicStatusbyLockerModels lbm = GData.ListPublicStatusbyLocker.get(i);
                for (int j = 0; j < lbm.PublicAllBoxId.size(); j++) {
                    PublicAllBoxIdModels lbbm = lbm.PublicAllBoxId.get(j);
                    int idb = Integer.parseInt(lbbm.boxID);

                    Log.d("Found123","j="+j+" lbm.boxID="+lbbm.boxID);
                    if (boxID_number==idb) {
                        Log.d("Found123","j="+j+" transnumDelivery="+lbbm.transnumDelivery);
                        transnum_delivery = lbbm.transnumDelivery;
                        return transnum_delivery;
                    }
                } //for
            } //for
        } //if

        return transnum_delivery;
    } //Get_TransnumDelivery

    /**
     * Same search as Get_TransnumDelivery, but it returns the whole matching model; with no match
     * it returns a fresh PublicAllBoxIdModels, so callers can read its fields without a null
     * check.
     */
    PublicAllBoxIdModels Get_PublicAllBoxId(int boxID_number) {
        PublicAllBoxIdModels RtPublicAllBoxId = new PublicAllBoxIdModels();

        if (GData.ListPublicStatusbyLocker.size() >0) {
            for (int i = 0; i < GData.ListPublicStatusbyLocker.size(); i++) {
                PublicStatusbyLockerModels lbm = GData.ListPublicStatusbyLocker.get(i);
                for (int j = 0; j < lbm.PublicAllBoxId.size(); j++) {
                    PublicAllBoxIdModels lbbm = lbm.PublicAllBoxId.get(j);
                    int idb = Integer.parseInt(lbbm.boxID);

                    Log.d("Found123","j="+j+" lbm.boxID="+lbbm.boxID);
                    if (boxID_number==idb) {
                        Log.d("Found123","j="+j+" transnumDelivery="+lbbm.transnumDelivery);
                        return lbbm;
                    }
                } //for
            } //for
        } //if

        return RtPublicAllBoxId;
    } //Get_PublicAllBoxId

    /**
     * Clears WhatScanQrCode before launching the scanner with request code 2, whose result
     * onActivityResult reads from the "barcode_text" extra.
     */
    private void CallQRcodeScanner() {
        global.WhatScanQrCode = 0;
        startActivityForResult(new Intent(getApplication(), ScanQRcodeActivity.class), 2);
    } //CallQRcodeScanner


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //Handle the scan intent
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than RESULT_OK, including a cancel, returns without reading the scan.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "COULD NOT GET A GOOD RESULT.");
            if (intent == null) {
                return;
            }

            Log.d(TAG, "=================COULD NOT GET A GOOD RESULT.");
            return;
        }

        // Each request code has its own extra name; both paths hand the text to processQRcode only
        // when the result is OK and an intent came back.
        if (requestCode == 2) {
            if (intent == null) {
                return;
            }
            String contents = intent.getStringExtra("barcode_text");
            Log.d(TAG, "barcode_text1=" + contents);
            Log.d(TAG, "Scan OK");

            processQRcode(contents);
        }
        else if(requestCode == REQUEST_CODE_QR_SCAN) {
            if(intent==null)
                return;
            String contents = intent.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
            Log.d(TAG, "Have scan result in your app activity :" + contents);
            Log.d(TAG, "barcode_text1=" + contents);
            Log.d(TAG, "Scan OK");
            processQRcode(contents);
        }
    } //onActivityResult

    /**
     * Only the OpenBox state does anything. A scan equal to global.LockerCode reruns the status
     * request, and any other text shows a warning dialog; in every other state the scan is
     * ignored.
     */
    void processQRcode(String barcode_text) {
        switch (processParcelStatus) {

            case OpenBox:
                Log.d(TAG, "processParcelStatus=OpenBox");
                Log.d(TAG, "barcode_text=" + barcode_text);
                if (barcode_text.equals(global.LockerCode)) {
                    Log.d(TAG, "barcode match");
                    new GetAllStatusBoxLocker().execute();
                }
                else {
                    Log.d(TAG, "barcode not match");

                    showMessageBox(
                            getResources().getText(R.string.text_worning).toString(),
                            getResources().getText(R.string.text_plsScanQRCorrect).toString(),
                            getResources().getText(R.string.text_ok).toString());
                }
                break;
        } //switch
    } //processQRcode

    void ForManageParcelProcess() {
        startActivity(new Intent(getApplication(), TakeOutParcelActivity.class));
    }


    /**
     * Rebuilds Array from PublicAllBoxId; each value is joined to "", so a null field becomes the
     * text "null" and every map holds all seven keys.
     */
    void Update_ListView() {
        Array = new ArrayList<HashMap<String, String>>();

        for (int i=0; i<PublicAllBoxId.size(); i++) {
            PublicAllBoxIdModels lt = PublicAllBoxId.get(i);
            box = new HashMap<String, String>();
            box.put("lockerCode", ""+lockerCode);
            box.put("boxID", ""+lt.boxID);
            box.put("statusBox", ""+lt.statusBox);
            box.put("NameReceive", ""+lt.NameReceive);
            box.put("TelReceive", ""+lt.TelReceive);
            box.put("createdDate", ""+lt.createdDate);
            box.put("sentby", ""+lt.sentby);
            Array.add(box);
        } //for

        Log.d(TAG, "PublicAllBoxId.size()=" + PublicAllBoxId.size());
        if (PublicAllBoxId.size()>0) {
            // A new adapter is made over the new list each time; with no boxes, the list view
            // keeps whatever adapter it had.
            adapter = new Adapter(this, Array);
            listView.setAdapter(adapter);
        }
    } //Update_ListView

    /**
     * Renders one row per map; getItem and getItemId both return the position, so the click
     * handler reads row data from Array rather than from the adapter.
     */
    class Adapter extends BaseAdapter {
        ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
        Context context;

        public Adapter(Context context, ArrayList<HashMap<String, String>> a) {
            Array = a;
            this.context = context;
        }

        @Override
        public int getCount() {
            return Array.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, so nothing from a recycled row carries over.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.adapter_list_box, parent, false);

            LinearLayout layout = convertView.findViewById(R.id.layout);
            ImageView iv_box = convertView.findViewById(R.id.iv_box);
            TextView tv_boxID = convertView.findViewById(R.id.tv_boxId);
            // The " :<statusBox>" text is built only to test for "Empty"; a statusBox containing
            // "Empty" takes the empty branch, which blanks the texts and shows the empty-box
            // image, and any other value is treated as full.
            String tv_boxID_txt = ""+" :"+Array.get(position).get("statusBox");
            TextView tv_ReceiverName = convertView.findViewById(R.id.tv_ReceiverName);
            TextView tv_ReceiverTel = convertView.findViewById(R.id.tv_ReceiverTel);
            TextView tv_SendTime = convertView.findViewById(R.id.tv_SendTime);
            String createdDate = Array.get(position).get("createdDate");

            if (tv_boxID_txt.contains("Empty")) {
                tv_boxID_txt = ": ว่าง";
                tv_SendTime.setText("");
                tv_ReceiverName.setText("");
                tv_ReceiverTel.setText("");
                iv_box.setImageResource(R.drawable.tw04_statusbox_empty);
            } else {
                String st_reciver = Array.get(position).get("NameReceive");
                String sent_by = Array.get(position).get("sentby");
                // Feature 0 uses one fixed label; otherwise sentby "other" picks a second label
                // and any other value a third. sent_by cannot be null here, because
                // Update_ListView puts every key.
                if (global.Feature==0) {
                    tv_boxID_txt = ": ส่งถึง " + st_reciver;
                } else {
                    if (sent_by.equals("other")) //ส่งโดย ลูกค้าภายนอก
                        tv_boxID_txt = ": พัสดุถึง " + st_reciver;
                    else
                        tv_boxID_txt = ": สินค้าถึง " + st_reciver;
                }

                tv_ReceiverName.setText(st_reciver);
                tv_ReceiverTel.setText("เบอร์โทรติดต่อ: "+ Array.get(position).get("TelReceive"));
                // A value such as "xTy" is shown as "x y", and only the first two pieces are kept;
                // without a "T", the send-time text keeps what the layout inflated.
                if (createdDate.contains("T")) {
                    String[] star_date = createdDate.split("T");
                    createdDate = star_date[0] + " " + star_date[1];
                    tv_SendTime.setText("นำเข้าตู้เมื่อ: "+createdDate);
                }

                iv_box.setImageResource(R.drawable.tw04_statusbox_full);
            }
            // The row title joins a fixed prefix, the box number and the status text chosen above.
            tv_boxID.setText("ช่อง"+Array.get(position).get("boxID") + tv_boxID_txt);
            return convertView;
        }
    } //class Adapter

    /**
     * Parcel-flow states for processParcelStatus; only OpenBox is checked in this class.
     */
    public enum ProcessPacelStatus {
        Idel,
        OpenBox,
        InsertParcel,
        TakeOutParcel,
        InsertParcel_MoreBoxId20
    }

    //////////////////////////////////////////////////////
    //for get box status //////////////////////////////////
    public class GetAllStatusBoxLocker extends AsyncTask<String, Void, String> {

        String Tag2 = "GetStatusBox";
        /**
         * Result of the parse; it stays false when the request fails or the parse throws, so
         * onPostExecute cannot open the take-out screen.
         */
        boolean accessBox = false;
        String jsonString = "";
        JSONModels RtM;
        /**
         * Starts at 0, so a request that throws counts as non-200 and leads to the network
         * message.
         */
        int statusCode = 0;

        public GetAllStatusBoxLocker() {
            RtM = new JSONModels();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user waits for the reply; onPostExecute dismisses it.
            progressDialogAPI = new ProgressDialog(LockerStatusActivity.this);
            progressDialogAPI.setCancelable(false);
            progressDialogAPI.setMessage(getResources().getText(R.string.wait));
            progressDialogAPI.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // An empty sender id sends the user back to MainActivity and returns the empty string;
            // onPostExecute still runs with statusCode 0 and shows the network message.
            if (GData.Sender.id.equals("")) {
                //open main activity again
                Intent intentMainActivity = new Intent(getApplication(), MainActivity.class);
                startActivity(intentMainActivity);
                finish();

                progressDialogAPI.dismiss();
                return jsonString;
            }

            String JSONURL = global.Base_url_Twister_API + "/LockerInfo/GetAllStatusBoxLocker?";
            // LockerCode and Telnum are appended to the query as they are, with no URL encoding.
            String URL = JSONURL + "LockerCode="+global.LockerCode+"&Telnum="+GData.Sender.telephone;
            Log.d(Tag2, "url="+URL);

            try {
                // Any exception from the request leaves statusCode at 0.
                RtM = new ReadJSON().getHttpsGet_JSONArray(URL,new JSONArray(),"");

                statusCode = RtM.statusCode;
                Log.d(Tag2, "statusCode="+statusCode);
            } catch (Exception e) {
                Log.d(Tag2, "ex1="+e.getStackTrace());
                Log.d(Tag2, "ex2="+e.getMessage());
            }

            try {
                if (statusCode == 200) { //OK
                    jsonString = RtM.responseBody;
                    Log.d(Tag2, "jsonString=" + jsonString);

                    if (jsonString != null) {
                        accessBox = GetAllStatusBoxLockerModelsFromJsonArray(jsonString);
                        // An empty list after parsing means the parse failed before adding the
                        // locker, so the status is forced to 500.
                        if (GData.ListAllStatusBoxLocker.isEmpty()) {
                            statusCode = 500; // not parsed: the network message, not the not-owner one
                        }
                    } else {
                        statusCode = 500;
                    }

                } //if

            } catch (Exception e) {
                Log.d(Tag2, "ex3="+e.getStackTrace());
                Log.d(Tag2, "ex4="+e.getMessage());
                statusCode = 500; // a parse failure gets the network message, not the not-owner one

                // After a failure, a missing sender or receiver id also sends the user back to
                // MainActivity.
                if (GData.Sender.id.equals("") || GData.Receiver.id.equals("")) {
                    //open main activity again
                    Intent intentMainActivity = new Intent(getApplication(), MainActivity.class);
                    startActivity(intentMainActivity);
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
            // Three outcomes: 200 with access opens the take-out screen, 200 without access shows
            // the not-owner message, and any other status shows the network message.
            if (accessBox==true && statusCode==200) {
                ForManageParcelProcess();

                Log.d(Tag2, "accessBox OK");
            } else {
                String msg = "";
                if (statusCode==200) {
                    msg = msg + "ไม่อนุญาตให้เอาของเข้าตู้ล็อคเกอร์นี้ เนื่องจากไม่ใช่เจ้าของค่ะ";
                }else {
                    msg = msg + getResources().getText(R.string.text_checkNetwork).toString();
                }

                showDialogOK(msg, new DialogInterface.OnClickListener() {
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
    } //public class GetAllStatusBoxLocker extends AsyncTask<String, Void, String>

    /**
     * Clears the shared locker holders first, so a JSON failure leaves ListAllStatusBoxLocker
     * empty, which the caller turns into status 500. Only JSONException is caught here; any other
     * exception reaches the caller's catch.
     */
    private static boolean GetAllStatusBoxLockerModelsFromJsonArray(String result) {
        boolean accessBox = false;
        String authorize = "";

        try {
            GData.ListLocker.clear();
            GData.LockerBoxId.clear();
            global.Locker = null;
            GData.ListAllStatusBoxLocker.clear();

            JSONObject json12 = new JSONObject(result);
            Log.d("GetDLStatusBox", "lockerCode=" + json12.getString("lockerCode"));

            AllStatusBoxLockerModels lCa = new AllStatusBoxLockerModels();
            lCa.lockerID = json12.getString("lockerID");
            lCa.lockerCode = json12.getString("lockerCode");
            lCa.lockerName = json12.getString("lockerName");
            lCa.lockerTypeCode = json12.getString("lockerTypeCode");
            lCa.registryCode = json12.getString("registryCode");
            lCa.publicName = json12.getString("publicName");

            lCa.lockerPassword = json12.getString("lockerPassword");
            lCa.lockerAddress = json12.getString("lockerAddress");
            lCa.zoneID = json12.getString("zoneID");
            lCa.lockerLat = json12.getString("lockerLat");
            lCa.lockerLon = json12.getString("lockerLon");
            lCa.lockerActive = json12.getString("lockerActive");
            lCa.lockerqtybox = json12.getInt("lockerqtybox");
            lCa.mappingID = json12.getString("mappingID");
            lCa.userID = json12.getString("userID");
            lCa.userType = json12.getString("userType");

            lCa.LockerBoxId.clear();
			// The box list is read as text and parsed again, so it works whether the server sends
			// an array or an array encoded as a string.
			JSONArray json11 = new JSONArray(json12.getString("LockerBoxId"));

                for (int k = 0; k < json11.length(); k++) {
                    JSONObject json1 = json11.getJSONObject(k);

                    Log.d("GetDLStatusBox", "boxID=" + json1.getString("boxID"));

                    LockerBoxIdModels lb = new LockerBoxIdModels();
                    lb.boxID = json1.getString("boxID");
                    lb.accessID = json1.getString("accessID");
                    lb.statusAccess = json1.getString("statusAccess");
                    lb.authorize = json1.getString("authorize");
                    lb.statusBox = json1.getString("statusBox");
                    lb.customerUserId = json1.getString("customerUserId");
                    lb.transnumDelivery = json1.getString("transnumDelivery");
                    // Overwritten for each box, so the last box's value wins; with boxes "Access"
                    // then "NotAccess" the result is no access, and with zero boxes it stays "".
                    authorize = lb.authorize;

                    JSONArray json_p = new JSONArray(json1.getString("POId"));
                    // Marks the chosen box as in use when the server lists at least one POId for
                    // it.
                    if (global.Locker.boxID.equals(lb.boxID) && json_p.length()>0) //ช่องนี้มีการใช้งานอยู่
                        global.BoxStatus = 1;
                    for (int l=0; l<json_p.length(); l++) {
                        JSONObject json2 = json_p.getJSONObject(l);
                        POIdModels PO = new POIdModels();

                        PO.id = json2.getString("id");
                        PO.createDate = json2.getString("createDate");
                        PO.customerUserId = json2.getString("customerUserId");

                        lb.POId.add(PO);
                    } //for
                    lCa.LockerBoxId.add(lb);
                } //for

            GData.ListAllStatusBoxLocker.add(lCa);
            // Copies the box count and password into the globals that other screens read.
            global.Lockerqtybox = lCa.lockerqtybox;
            global.LockerPassword = lCa.lockerPassword;

            global.Locker.lockerqtybox = lCa.lockerqtybox;

            global.LockerAuthorize = authorize;

            // Anything except exactly "NotAccess", including "", grants access.
            accessBox = !global.LockerAuthorize.equals("NotAccess") ? true : false;

            Log.d("GetDLStatusBox", "GetOK");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("GetDLStatusBox", "ex1=" + e.getMessage());
        }

        return accessBox;
    } //GetAllStatusBoxLockerModelsFromJsonArray

    /**
     * Shows a plain one-button dialog; it is called from onPostExecute, which already runs on the
     * UI thread.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), okListener)
                .create()
                .show();
    }

    //for showMessageBox
    private void showMessageBox(final String title, final String message, final String posText) {
        // Posts to the UI thread so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(LockerStatusActivity.this)
                        .title(title)
                        .content(message)
                        .positiveText(posText)
                        .show();
            }
        });
    }

    /**
     * Does no background work; it exists so that Update_ListView runs on the UI thread through
     * onPostExecute.
     */
    public class UpdateListView extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Update_ListView();
            // Also sets the flag here, which keeps the polling thread from posting the task again.
            updateListView = true;
        }

        @Override
        protected String doInBackground(String... params) {
            return null;
        }
    }

} //public class LockerStatusActivity extends AppCompatActivity
