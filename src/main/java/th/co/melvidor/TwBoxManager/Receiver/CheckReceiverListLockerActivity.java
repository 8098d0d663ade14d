/*
 * Lets the user enter a receiver's ten-character phone number, asks the ShareBox API whether that
 * number is registered for a condo, and lists the lockers it may use. A Confirm press checks the
 * number, resets the screen and runs GetCondoRegisterbyTelno. That task fetches the reply in the
 * background, then parses it on the UI thread through GetCondoRegisterbyTelnoFromJson. The parser
 * refills the shared Array of row maps, which Adapter reads directly to draw each locker row. The
 * reply status picks the dialog shown and the header text set by update_Content, while Clear_UI
 * empties the list, the field, the header and GData.Receiver.telephone.
 */
package th.co.melvidor.TwBoxManager.Receiver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JSONModels;
import th.co.melvidor.TwBoxManager.API.ShareBoxAPI;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Receiver.model.GetCondoRegisterbyTelnoModels;
import th.co.melvidor.TwBoxManager.Receiver.model.ListLockerCodeModels;
import th.co.melvidor.TwBoxManager.global;

public class CheckReceiverListLockerActivity extends AppCompatActivity {

    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute, so it holds a dialog
     * only while a lookup runs.
     */
    ProgressDialog progressDialog;
    EditText editText_Tel;
    ListView listView;

    TextView tv_receiver,tv_receiver_Tel;
    Adapter adapter;

    String TAG = "GetSenderData";

    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    /**
     * Holds the field's text as last read; each Confirm press rereads it and copies it into
     * global.Receiver_Telnum, which the rest of the click handler checks.
     */
    String TelNum = "";
    /**
     * Rows for the locker list, one map per locker with the keys id, lockerCode, publicName and
     * lockerActive. The parser fills it, Adapter reads it directly, and Clear_UI and the Confirm
     * handler empty it.
     */
    ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_receiver_listlocker);

        editText_Tel = findViewById(R.id.editText_Tel);
        // Read once at startup; the value is replaced on every Confirm press before it is used.
        TelNum = editText_Tel.getText().toString();

        Button btn_Confirm = findViewById(R.id.btn_Confirm);
        btn_Confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TelNum = editText_Tel.getText().toString();
                Log.d(TAG, "TelNum = " + TelNum);
                global.Receiver_Telnum = TelNum;

                // Only the length is tested: "0812345678" (ten characters) goes on, while
                // "081234567" (nine) or an empty field shows the invalid-number dialog.
                if(global.Receiver_Telnum.equals("") || global.Receiver_Telnum.length() != 10)
                {
                    Log.d(TAG, "TelNum2 = " + TelNum);
                    AlertDialog.Builder builder = new AlertDialog.Builder(CheckReceiverListLockerActivity.this);
                    builder.setMessage("กรุณากรอกเบอร์โทรศัพท์ให้ถูกต้องค่ะ");
                    builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else {
                    Log.d(TAG, "GData.Receiver.telephone = " + GData.Receiver.telephone);
                    // A lookup starts when the stored receiver number is empty or equals the
                    // entered one; otherwise a dialog appears whose OK clears the stored number,
                    // so the next Confirm press goes through.
                    if(GData.Receiver.telephone.equals(global.Receiver_Telnum) || GData.Receiver.telephone.equals("") || GData.Receiver.telephone == null) {
                        Log.d(TAG, "TelNum1 = " + TelNum);
                        // Header and list are reset before the request, so a failed lookup does
                        // not leave the previous receiver's lockers on screen; detaching the
                        // adapter keeps the list from drawing rows for the cleared Array.
                        update_Content("","");
                        Array.clear();
                        listView.setAdapter(null);
                        // A new task object is made on each press, because an AsyncTask instance
                        // can be executed only once.
                        new GetCondoRegisterbyTelno(global.Receiver_Telnum).execute();
                    }
                    else {
                        Log.d(TAG, "TelNum2 = " + TelNum);
                        AlertDialog.Builder builder = new AlertDialog.Builder(CheckReceiverListLockerActivity.this);
                        builder.setMessage("");
                        builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                GData.Receiver.telephone = "";
                            }
                        });
                        builder.show();
                    }
                }
            }
        });

        Button btn_Clear = findViewById(R.id.btn_Clear);
        btn_Clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Clear_UI();
            }
        });

        Button btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of a fresh
                // task, removing this activity and everything under it from the back stack.
                Intent i = new Intent(getApplication(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

            }
        });

        // listView must be found before Clear_UI runs, since Clear_UI detaches its adapter.
        listView = findViewById(R.id.list);
        Clear_UI();
    }

    /**
     * Empties the shared rows before detaching the adapter, blanks the entry field, forgets the
     * stored receiver number and puts the header back to its prompt text.
     */
    private void  Clear_UI()
    {
        Array.clear();
        listView.setAdapter(null);
        editText_Tel.setText("");
        GData.Receiver.telephone="";
        update_Content("","");
    }

    /**
     * Chooses the two header texts from its arguments. With a name and a number it shows who can
     * receive parcels and their number. With the two empty literals that Clear_UI and the Confirm
     * handler pass, the empty-name branch runs first and the following branch then overwrites both
     * lines with the prompt text.
     */
    private void update_Content(String Name,String Tel)
    {
        if(Name != "" && Tel != "")
        {
            tv_receiver = findViewById(R.id.tv_receiver);
            tv_receiver.setText("สามารถส่งพัสดุถึง "+ Name);

            tv_receiver_Tel = findViewById(R.id.tv_receiver_Tel);
            tv_receiver_Tel.setText("หมายเลขโทรศัพท์ "+ Tel);
        }
        else
        {
            // Name empty but a number given: the first line says parcels for that number cannot go
            // into a locker, and the second line is blanked.
            if(Name == "")
            {
                tv_receiver = findViewById(R.id.tv_receiver);
                tv_receiver.setText("ไม่สามารถนำพัสดุ หมายเลขโทรศัพท์ " + Tel +" เข้าตู้ได้");

                tv_receiver_Tel = findViewById(R.id.tv_receiver_Tel);
                tv_receiver_Tel.setText("");
            }

            if(Name == "" && Tel == "")
            {
                tv_receiver = findViewById(R.id.tv_receiver);
                tv_receiver.setText("กรอกหมายเลขโทรศัพท์ผู้รับพัสดุ");

                tv_receiver_Tel = findViewById(R.id.tv_receiver_Tel);
                tv_receiver_Tel.setText("เพื่อตรวจสอบตู้ที่รองรับ");
            }
        }
    }

    /**
     * Turns the lookup reply, a JSON array whose first object describes the receiver, into a model
     * and rebuilds Array from that object's ListLockerCode list. A reply that is not an array, or
     * is an empty one, leaves jsonObj empty, so the first getInt throws and null is returned, as
     * it is for any missing field.
     */
    public GetCondoRegisterbyTelnoModels GetCondoRegisterbyTelnoFromJson(String strJson) {
        GetCondoRegisterbyTelnoModels getM = new GetCondoRegisterbyTelnoModels();
        JSONObject jsonObj = new JSONObject();
        try {
            JSONArray jAry = new JSONArray(strJson);
            if (jAry.length() > 0) {
                jsonObj = jAry.getJSONObject(0);
            }
        } catch (Exception ex) {
        }
        try {
            getM.condoID =jsonObj.getInt("condoID");
            getM.condoName =jsonObj.getString("condoName");
            getM.address =jsonObj.getString("address");
            getM.telephone =jsonObj.getString("telephone");
            getM.id =jsonObj.getInt("id");
            getM.userid =jsonObj.getInt("userid");
            getM.firstName =jsonObj.getString("firstName");
            getM.lastName =jsonObj.getString("lastName");
            getM.status =jsonObj.getString("status");

            // Array is cleared only after every receiver field has been read, so a reply missing
            // one of them leaves the previous rows in place; a locker entry missing a field stops
            // the loop, and the rows added up to that point stay in Array.
            getM.ListLockerCode.clear();
            Array.clear();
            Log.d("GetCondoRegisterbyTelno", "ListLockerCode=" + jsonObj.getString("ListLockerCode"));
            // ListLockerCode is read as a string and parsed again, so it may arrive either as a
            // nested JSON array or as text that holds one.
            JSONArray jAry = new JSONArray(jsonObj.getString("ListLockerCode"));
            for (int i = 0; i < jAry.length(); i++) {
                JSONObject jsonLockerCode = jAry.getJSONObject(i);
                ListLockerCodeModels LockerCodeM = new ListLockerCodeModels();
                LockerCodeM.id = jsonLockerCode.getInt("id");
                LockerCodeM.lockerCode = jsonLockerCode.getString("lockerCode");
                LockerCodeM.publicName = jsonLockerCode.getString("publicName");
                LockerCodeM.lockerActive = jsonLockerCode.getString("lockerActive");
                getM.ListLockerCode.add(LockerCodeM);
                // Each locker is kept twice: as a model in getM.ListLockerCode and as a string map
                // in Array for the list; the "" + prefix turns the int id into text.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", "" + LockerCodeM.id);
                map.put("lockerCode", "" + LockerCodeM.lockerCode);
                map.put("publicName", "" +  LockerCodeM.publicName);
                map.put("lockerActive", "" +  LockerCodeM.lockerActive);
                Array.add(map);
            }
            Log.d("GetCondoRegisterbyTelno", "GetOK");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return getM;
    }

    /**
     * Shows a one-button dialog whose button runs okListener; the callers below pass listeners
     * that only dismiss, except the empty-reply case, which also clears the entry.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), okListener)
                .create()
                .show();
    }

    /**
     * Runs one lookup for the number given to the constructor; any params passed to execute are
     * not read.
     */
    public class GetCondoRegisterbyTelno extends AsyncTask<String, Void, String> {
        String TAG = "GetCondoRegTel";
        String telNum = "";

        public GetCondoRegisterbyTelno(String telNum) {
            this.telNum = telNum;
        }

        /**
         * These fields are written in doInBackground (getM in onPostExecute) and read in
         * onPostExecute. AsyncTask runs onPostExecute after doInBackground finishes.
         */
        boolean haveData = false;
        String result = "";
        int statusCode = 0;
        JSONModels Rt_M = new JSONModels();
        GetCondoRegisterbyTelnoModels getM = new GetCondoRegisterbyTelnoModels();

        @Override
        protected String doInBackground(String... params) {
            String responseBody = "",strURL = "";
            // The query sends the app user's number from global.Telnum as OwnerTelno and the
            // receiver's number as Telno.
            strURL = global.Base_url_TwisterSharebox_API + "/CondoRegister/GetCondoRegisterbyTelno?OwnerTelno=" + global.Telnum + "&Telno=" + this.telNum;
            Log.d(TAG, "url=" + strURL);

            // The loop makes a single pass. A 200 reply returns from inside it, with "" and "[]"
            // both counted as no data and returned as an empty string. Any other status blanks the
            // body, waits one second and falls out, returning "" while statusCode keeps that
            // status for onPostExecute.
            for (int i = 0; i < 1; i++) {
                //GET
                Rt_M = new ShareBoxAPI().Call_Https_Get(strURL);
                responseBody = Rt_M.responseBody;
                statusCode = Rt_M.statusCode;
                try {
                    Log.d(TAG, "statusCode=" + String.valueOf(Rt_M.statusCode));
                    Log.d(TAG, "responseBody=" + responseBody);
                    if (statusCode == 200)
                        if (responseBody.equals("") || responseBody.equals("[]")) {
                            haveData= false;
                            return "";
                        }
                        else {
                            haveData = true;
                            return responseBody;
                        }
                    else {
                        haveData= false;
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // progressDialog is set at this point because AsyncTask runs onPreExecute before
            // doInBackground.
            progressDialog.dismiss();
            if (statusCode == 200 && !result.equals("")) {
                // Parsed on the UI thread, because it rebuilds the Array that the list and Clear
                // use. This is null when a required field is missing from the response.
                getM = GetCondoRegisterbyTelnoFromJson(result);
            }

            Log.d(TAG, "statusCode:" + statusCode);
            Log.d(TAG, "getM.status:" + (getM == null ? null : getM.status));

            // Three outcomes: 200 with a body shows a result chosen by getM.status; 200 with an
            // empty body shows a message whose OK also clears the field and the stored receiver;
            // any other status shows the network-check text.
            if (statusCode == 200 ) {
                if (!result.equals("")) {
                    try{
                        if(getM.status.equals("Registry")) {
                            // The adapter is built after the parser refilled Array, so its row
                            // numbers are sized to the new list.
                            adapter = new Adapter(CheckReceiverListLockerActivity.this, Array);
                            listView.setAdapter(adapter);

                            // The header name is firstName and lastName joined by one space, and
                            // the number shown is the one in the reply, not the one typed.
                            String Name = getM.firstName + " " + getM.lastName;
                            String Tel = getM.telephone;
                            update_Content(Name,Tel);

                            AlertDialog.Builder builder = new AlertDialog.Builder(CheckReceiverListLockerActivity.this);
                            builder.setMessage("คุณ " + Name + " หมายเลขโทรศัพท์ " + Tel + " ได้สมัครใช้บริการรับฝากของแล้ว");
                            builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                        else if(getM.status.equals("NotRegistry"))
                        {
                            String message = "หมายเลขโทรศัพท์ "+ telNum + " ยังไม่ได้สมัครใช้บริการรับฝากของ";
                            message = " " + message ;
                            showDialogOK(message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            dialog.dismiss();
                                            break;
                                    }
                                }

                            });
                        }
                        else
                        {
                            // For a status other than "Registry" or "NotRegistry", a positive id
                            // gets the same not-subscribed message as "NotRegistry", while an id
                            // of zero or less gets the message about registering in the
                            // application.
                            if(getM.id > 0)
                            {
                                String message = "หมายเลขโทรศัพท์ "+ telNum + " ยังไม่ได้สมัครใช้บริการรับฝากของ";
                                message = " " + message ;
                                showDialogOK(message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                dialog.dismiss();
                                                break;
                                        }
                                    }
                                });
                            }
                            else
                            {
                                String message = "หมายเลขโทรศัพท์ "+ telNum + " ยังไม่ได้ลงทะเบียนแอปพลิเคชั่นทวิสเตอร์ออนไลน์";
                                message = " " + message ;
                                showDialogOK(message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                dialog.dismiss();
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any exception thrown while building the outcome dialogs above, also the
                        // one from a null getM (a reply that did not parse), is caught and shown
                        // with its message.
                        String message = "ระบบขัดข้อง ไม่สามารถตรวจสอบผู้รับได้ Message=" + e.getMessage();
                        showDialogOK(" " + message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                    }

                } else {

                    String message  ="คุณยังไม่ได้ลงทะเบียนเป็นผู้ดูแลระบบ";
                    showDialogOK(" "+ message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.dismiss();

                                    // Besides dismissing, this OK blanks the entry and forgets the
                                    // stored receiver, so the next Confirm press starts a lookup
                                    // without the mismatch dialog.
                                    editText_Tel.setText("");
                                    GData.Receiver.telephone="";

                                    break;
                            }
                        }
                    } );
                }
            }
            else
            {
                // Reached for every status other than 200, including the case where doInBackground
                // blanked the body after its pause.
                AlertDialog.Builder builder = new AlertDialog.Builder(CheckReceiverListLockerActivity.this);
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

        /**
         * Runs on the UI thread before doInBackground; the dialog is cancellable, and cancelling
         * it only closes the dialog while the task keeps running.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CheckReceiverListLockerActivity.this);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getResources().getText(R.string.wait));
            progressDialog.show();

        }
    }

    /**
     * Shows one row per map in Array, with the locker code, the public name and a row number that
     * starts at 1.
     */
    class Adapter extends BaseAdapter {
        Context context;
        ArrayList<HashMap<String, String>> array;
        /**
         * Holds the index for each row position, filled with 0 to n-1 when the adapter is built,
         * so its length is fixed at Array's size at that moment.
         */
        int[] posi;
         public Adapter(CheckReceiverListLockerActivity context, ArrayList<HashMap<String, String>> array) {
            this.context = context;
            this.posi = new int[Array.size()];
            this.array = array;
            for (int i = 0; i < Array.size(); i++) {
                posi[i] = i;
            }
        }

        @Override
        public int getCount() {
            return Array.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row map; row data is read from Array by index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Inflates only when no recycled view is offered; a reused view has all three texts
            // overwritten below.
            if (vi == null) {
                vi = ((Activity) context).getLayoutInflater().inflate(R.layout.adapter_list_sharebox, parent, false);
            }

            LinearLayout row = vi.findViewById(R.id.layout);
            TextView no = vi.findViewById(R.id.noTextViewID);
            TextView name = vi.findViewById(R.id.nameTextViewID);
            TextView info = vi.findViewById(R.id.infoTextViewID);

            // With no rows, the inflated view is returned without any text set.
            if (Array.size() > 0) {

                name.setText(Array.get(position).get("lockerCode"));
                info.setText("" + Array.get(position).get("publicName"));
                // The row number is posi[position] + 1, so position 0 shows "1" and position 2
                // shows "3".
                no.setText(""+(posi[position]+1));

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            return vi;
        }
    }

}
