/*
 * Lists the lockers mapped to the user's phone number and, when one is tapped, loads that locker's
 * public box status before opening the locker status screen. onCreate starts GetLockerCheck, which
 * fetches the mappings off the main thread and fills the Array field with one string map per
 * locker. Adapter draws those maps, and a row click copies the row into the global Sts fields and
 * global.LockerCode, then starts GetPublicStatusbyLocker. That task requests the status for
 * global.LockerCode, and a static parser rebuilds the shared GData lists and global locker fields
 * from the reply. GetAllStatusBoxLocker follows the same request, parse and navigate shape for
 * another endpoint that also sends the telephone number.
 */
package th.co.melvidor.TwBoxManager.LockerActivity.LockerStatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JSONModels;
import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.API.ReadJSON;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.Models.AllStatusBoxLockerModels;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.LockerModel;
import th.co.melvidor.TwBoxManager.Models.POIdModels;
import th.co.melvidor.TwBoxManager.Models.PublicAllBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.PublicStatusbyLockerModels;
import th.co.melvidor.TwBoxManager.OpenBox.OpenShareBoxActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class ListLockerStatusActivity  extends AppCompatActivity {

    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;
    ProgressBar progressBarHolder;
    /**
     * Shared by both status tasks: each onPreExecute replaces it with a new dialog, so it refers
     * to the most recently started task's dialog.
     */
    ProgressDialog progressDialogAPI;
    ListView listView;
    /**
     * Created in GetLockerCheck.onPostExecute only after the whole response has been parsed into
     * Array.
     */
    Adapter adapter;

    /**
     * One map per locker mapping, with string keys such as lockerName, lockerAddress and
     * lockerLat. GetLockerCheck clears and refills it, and Adapter reads this field directly
     * instead of its own copy.
     */
    ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_locker_status);

        // Must be found before execute, because AsyncTask.execute runs onPreExecute at once on
        // this thread and that method shows this bar.
        progressBarHolder = findViewById(R.id.ProgressBar);

        // The task's onPostExecute is posted to the main thread, so it can only run after onCreate
        // returns; listView, assigned further down, is therefore set before the adapter is
        // attached.
        new GetLockerCheck().execute();

        LinearLayout buttonBack = findViewById(R.id.buttonback);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent mainPage = new Intent(getApplication(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the existing back stack, so MainActivity
                // starts as the only activity in a fresh task.
                mainPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainPage);
                finish();
            }
        });



        listView = findViewById(R.id.list);
    }


    @Override
    public void onBackPressed() {
        // The default back handling already finishes this activity; MainActivity is then started
        // without clear-task flags, unlike the back button in the layout.
        super.onBackPressed();
        Intent intentMainActivity = new Intent(getApplication(), MainActivity.class);
        startActivity(intentMainActivity);
        finish();
    }


    /**
     * Loads the public status of the locker in global.LockerCode. On success it opens
     * LockerStatusActivity; otherwise it shows a dialog and the user stays on the list.
     */
    public class GetPublicStatusbyLocker extends AsyncTask<String, Void, String> {

        String Tag2 = "GetStatusBox";
        boolean accessBox = false;
        String jsonString = "";
        /**
         * Starts at 0, so a request that throws leaves a value other than 200 and onPostExecute
         * shows the network message.
         */
        int statusCode =0;

        JSONModels RtM = new JSONModels();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss the wait dialog; onPostExecute closes it
            // on every outcome.
            progressDialogAPI = new ProgressDialog(ListLockerStatusActivity.this);
            progressDialogAPI.setCancelable(false);
            progressDialogAPI.setMessage(getResources().getText(R.string.wait));
            progressDialogAPI.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            // With an empty sender id the task returns the empty jsonString at once; onPostExecute
            // still runs, with accessBox false and statusCode 0.
            if(GData.Sender.id.equals("")){
                Intent MainActivity = new Intent(getApplication(), MainActivity.class);
                startActivity(MainActivity);
                finish();
                progressDialogAPI.dismiss();
                return jsonString;
            }

            String url = global.Base_url_Twister_API+"/LockerInfo/GetPublicStatusbyLocker?";
            // global.LockerCode was set by the row click just before this task was started.
            url += "LockerCode="+global.LockerCode;

            Log.d(Tag2,"url="+url);

            try {

                // Any exception from the request lands in the catch below and leaves statusCode at
                // its initial 0.
                RtM = new ReadJSON().getHttpsGet_JSONArray(url,new JSONArray(),"");
                statusCode = RtM.statusCode;
                Log.d(Tag2,"statusCode="+statusCode);


            } catch (Exception ex) {
                Log.d(Tag2, "ex1=" + ex.getStackTrace());
                Log.d(Tag2, "ex2=" + ex.getMessage());
            }

            try {
                // The body is read only for status 200; a null body is turned into 500, so the
                // post step shows the network message instead of the parse error.
                if (statusCode == 200) {
                    jsonString = RtM.responseBody;
                    // the response carries the locker password, so only its size is logged
                    Log.d(Tag2, "jsonString length=" + (jsonString == null ? 0 : jsonString.length()));
                    if (jsonString != null) {

                        // The parser also clears and rewrites the shared GData lists and global
                        // locker fields; a false result leaves those lists empty.
                        accessBox =  GetPublicStatusbyLockerModelsFromJsonArray(jsonString);


                    } else {
                        statusCode= 500;
                    }

                }
            } catch (Exception ex) {
                Log.d(Tag2, "ex3=" + ex.getStackTrace());
                Log.d(Tag2, "ex4=" + ex.getMessage());
                // Runtime exceptions thrown by the parser end up here; the redirect to
                // MainActivity only happens when the sender id is empty.
                if(GData.Sender.id.equals("")){
                    Intent MainActivity = new Intent(getApplication(), MainActivity.class);
                    startActivity(MainActivity);
                    finish();

                }
            }
            // onPostExecute decides from the accessBox and statusCode fields, not from this
            // returned string.
            return jsonString;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            // Dismissed before branching, so both the navigation path and the error path close the
            // wait dialog.
            progressDialogAPI.dismiss();
            Log.d(Tag2, "accessBox=" + accessBox);
            // Navigation needs both a parsed body and status 200. When the status was 200 but
            // parsing failed, the dialog shows the error text.
            if (accessBox && statusCode == 200) {
                Log.d(Tag2, "accessBox OK");
                Intent intent = new Intent(getApplication(), LockerStatusActivity.class);
                startActivity(intent);
                finish();


            } else {


                // Example: statusCode 0 after a failed request, or 500 after a null body, gives
                // text_checkNetwork; 200 with accessBox false keeps text_error.
                String Message = getResources().getText(R.string.text_error).toString();
                if (statusCode != 200) {
                    Message = getResources().getText(R.string.text_checkNetwork).toString();
                }

                // The OK button only closes the dialog, so the user can tap another locker and
                // retry.
                AlertDialog.Builder builder = new AlertDialog.Builder(ListLockerStatusActivity.this);
                builder.setMessage(Message);
                builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener()
                {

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
     * Same request and parse flow as GetPublicStatusbyLocker, but for the locker's full box list
     * including per-box access and POId entries, parsed into GData.ListAllStatusBoxLocker.
     */
    public class GetAllStatusBoxLocker extends AsyncTask<String, Void, String> {

        String Tag2 = "GetStatusBox";
        boolean accessBox = false;
        String jsonString = "";
        int statusCode =0;

        JSONModels RtM = new JSONModels();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialogAPI = new ProgressDialog(ListLockerStatusActivity.this);
            progressDialogAPI.setCancelable(false);
            progressDialogAPI.setMessage(getResources().getText(R.string.wait));
            progressDialogAPI.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            if(GData.Sender.id.equals("")){
                Intent MainActivity = new Intent(getApplication(), MainActivity.class);
                startActivity(MainActivity);
                finish();
                progressDialogAPI.dismiss();
                return jsonString;
            }

            String url = global.Base_url_Twister_API+"/LockerInfo/GetAllStatusBoxLocker?";
            url += "LockerCode="+global.LockerCode;
            // Unlike the public status request, this one also sends the sender's telephone number
            // as a second query parameter.
            url += "&Telnum="+GData.Sender.telephone;

            Log.d(Tag2,"url="+url);

            try {

                RtM = new ReadJSON().getHttpsGet_JSONArray(url,new JSONArray(),"");
                statusCode = RtM.statusCode;
                Log.d(Tag2,"statusCode="+statusCode);


            } catch (Exception ex) {
                Log.d(Tag2, "ex1=" + ex.getStackTrace());
                Log.d(Tag2, "ex2=" + ex.getMessage());
            }

            try {
                if (statusCode == 200) {
                    jsonString = RtM.responseBody;
                    // the response carries the locker password, so only its size is logged
                    Log.d(Tag2, "jsonString length=" + (jsonString == null ? 0 : jsonString.length()));
                    if (jsonString != null) {

                        // The parser clears GData.ListAllStatusBoxLocker first, so a false result
                        // leaves that list empty.
                        accessBox =  GetAllStatusBoxLockerModelsFromJsonArray(jsonString);


                    } else {
                        statusCode= 500;
                    }

                }
            } catch (Exception ex) {
                Log.d(Tag2, "ex3=" + ex.getStackTrace());
                Log.d(Tag2, "ex4=" + ex.getMessage());
                if(GData.Sender.id.equals("")){
                    Intent MainActivity = new Intent(getApplication(), MainActivity.class);
                    startActivity(MainActivity);
                    finish();

                }
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            Log.d(Tag2, "accessBox=" + accessBox);
            if (accessBox && statusCode == 200) {


                // Two activities are started in order; with default launch modes
                // LockerStatusActivity ends up on top and OpenShareBoxActivity sits beneath it.
                Intent intentOpenShareBox = new Intent(getApplication(), OpenShareBoxActivity.class);
                startActivity(intentOpenShareBox);
                Log.d(Tag2, "accessBox OK");
                Intent intentLockerStatus = new Intent(getApplication(), LockerStatusActivity.class);
                startActivity(intentLockerStatus);
                finish();

            } else {


                // The same choice as in the public task: a status other than 200 gives the network
                // message, and 200 with a failed parse gives the generic error.
                String Message = getResources().getText(R.string.text_error).toString();
                if (statusCode != 200) {
                    Message = getResources().getText(R.string.text_checkNetwork).toString();
                }

                // showDialogOK puts its button in the negative slot, so the listener is called
                // with BUTTON_NEGATIVE rather than BUTTON_POSITIVE.
                showDialogOK(Message, new DialogInterface.OnClickListener() {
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


    /**
     * Fills GData.ListPublicStatusbyLocker with one model built from the JSON object and copies a
     * few of its values into global fields. Every key is read with getString or getInt, which
     * throw JSONException when a key is missing, so one missing key makes the whole call return
     * false.
     */
    private static boolean GetPublicStatusbyLockerModelsFromJsonArray(String Json) {

        boolean result = false;
        try {

            // Cleared before parsing begins, so a failure part-way through leaves these lists and
            // global.Locker empty instead of holding the previous locker's data.
            GData.ListLocker.clear();
            GData.LockerBoxId.clear();
            global.Locker = null;

            GData.ListPublicStatusbyLocker.clear();

            JSONObject jsonObject0 = new JSONObject(Json);
            Log.d("GetStatusBox", "lockerCode=" + jsonObject0.getString("lockerCode"));
            PublicStatusbyLockerModels itemListPublicStatusbyLocker = new PublicStatusbyLockerModels();

            itemListPublicStatusbyLocker.lockerID = jsonObject0.getString("lockerID");
            itemListPublicStatusbyLocker.lockerCode = jsonObject0.getString("lockerCode");
            itemListPublicStatusbyLocker.lockerName = jsonObject0.getString("lockerName");
            itemListPublicStatusbyLocker.lockerTypeCode = jsonObject0.getString("lockerTypeCode");
            itemListPublicStatusbyLocker.registryCode = jsonObject0.getString("registryCode");
            itemListPublicStatusbyLocker.publicName = jsonObject0.getString("publicName");
            itemListPublicStatusbyLocker.lockerPassword = jsonObject0.getString("lockerPassword");
            itemListPublicStatusbyLocker.lockerAddress = jsonObject0.getString("lockerAddress");
            itemListPublicStatusbyLocker.zoneID = jsonObject0.getString("zoneID");
            itemListPublicStatusbyLocker.lockerLat = jsonObject0.getString("lockerLat");
            itemListPublicStatusbyLocker.lockerLon = jsonObject0.getString("lockerLon");
            itemListPublicStatusbyLocker.lockerActive = jsonObject0.getString("lockerActive");
            // getInt also accepts numeric text such as "12"; non-numeric text throws and fails the
            // parse.
            itemListPublicStatusbyLocker.lockerqtybox = jsonObject0.getInt("lockerqtybox");

            // Read as a string and parsed again: org.json's getString turns a nested array into
            // its JSON text, so this works whether the server sends a real array or a string
            // holding one.
            JSONArray jsonArrayPublicAllBoxId = new JSONArray(jsonObject0.getString("PublicAllBoxId"));

            // An empty PublicAllBoxId array gives a model with no boxes; parsing still succeeds.
            for (int i = 0; i < jsonArrayPublicAllBoxId.length(); i++) {
                JSONObject jsonObject1 = jsonArrayPublicAllBoxId.getJSONObject(i);
                Log.d("GetStatusBox", "boxID=" + jsonObject1.getString("boxID"));
                PublicAllBoxIdModels itemPublicAllBoxId = new PublicAllBoxIdModels();
                itemPublicAllBoxId.boxID = jsonObject1.getString("boxID");
                itemPublicAllBoxId.UserDeliveryID = jsonObject1.getString("UserDeliveryID");
                itemPublicAllBoxId.NameDelivery = jsonObject1.getString("NameDelivery");
                itemPublicAllBoxId.TelDelivery= jsonObject1.getString("TelDelivery");
                itemPublicAllBoxId.UserReceiveID = jsonObject1.getString("UserReceiveID");
                itemPublicAllBoxId.NameReceive = jsonObject1.getString("NameReceive");
                itemPublicAllBoxId.TelReceive = jsonObject1.getString("TelReceive");
                itemPublicAllBoxId.statusBox = jsonObject1.getString("statusBox");
                itemPublicAllBoxId.createdDate = jsonObject1.getString("createdDate");
                itemPublicAllBoxId.transnumDelivery = jsonObject1.getString("transnumDelivery");
                // Inner try so a missing sentby key falls back to "other" instead of failing the
                // whole parse. Example: Feature 0 always gives "other"; Feature 1 with sentby
                // present copies it; Feature 1 without it gives "other".
                try {
                    if (global.Feature == 0) {
                        itemPublicAllBoxId.sentby = "other";
                    } else {
                        itemPublicAllBoxId.sentby = jsonObject1.getString("sentby");
                    }
                }catch (Exception ex){
                    itemPublicAllBoxId.sentby = "other";
                }

                itemListPublicStatusbyLocker.PublicAllBoxId.add(itemPublicAllBoxId);
            }
            // The list always holds at most this one item after a successful call.
            GData.ListPublicStatusbyLocker.add(itemListPublicStatusbyLocker);

            // These globals are written only after every field and box parsed, so on failure they
            // keep their earlier values.
            global.Lockerqtybox = itemListPublicStatusbyLocker.lockerqtybox;
            global.LockerPassword = itemListPublicStatusbyLocker.lockerPassword;
            global.LockerCode = itemListPublicStatusbyLocker.lockerCode;
            LockerModel.lockerCode  = itemListPublicStatusbyLocker.lockerCode;

            result = true;
            Log.d("GetStatusBox", "GetOK");

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("GetStatusBox", "ex1=" + e.getMessage());
        }
        return result;
    }
    /**
     * Builds one AllStatusBoxLockerModels for GData.ListAllStatusBoxLocker. Besides the public
     * fields it reads mappingID, userID and userType, and each box holds its own list of POId
     * entries. Failure rules match the public parser: any missing key returns false after the
     * shared lists were cleared.
     */
    private static boolean GetAllStatusBoxLockerModelsFromJsonArray(String Json) {

        boolean result = false;
        try {

            GData.ListLocker.clear();
            GData.LockerBoxId.clear();
            global.Locker = null;

            GData.ListAllStatusBoxLocker.clear();

            JSONObject jsonObject0 = new JSONObject(Json);
            Log.d("GetDLStatusBox", "lockerCode=" + jsonObject0.getString("lockerCode"));
            AllStatusBoxLockerModels itemListAllStatusBoxLocker = new AllStatusBoxLockerModels();

            itemListAllStatusBoxLocker.lockerID = jsonObject0.getString("lockerID");
            itemListAllStatusBoxLocker.lockerCode = jsonObject0.getString("lockerCode");
            itemListAllStatusBoxLocker.lockerName = jsonObject0.getString("lockerName");
            itemListAllStatusBoxLocker.lockerTypeCode = jsonObject0.getString("lockerTypeCode");
            itemListAllStatusBoxLocker.registryCode = jsonObject0.getString("registryCode");
            itemListAllStatusBoxLocker.publicName = jsonObject0.getString("publicName");
            itemListAllStatusBoxLocker.lockerPassword = jsonObject0.getString("lockerPassword");
            itemListAllStatusBoxLocker.lockerAddress = jsonObject0.getString("lockerAddress");
            itemListAllStatusBoxLocker.zoneID = jsonObject0.getString("zoneID");
            itemListAllStatusBoxLocker.lockerLat = jsonObject0.getString("lockerLat");
            itemListAllStatusBoxLocker.lockerLon = jsonObject0.getString("lockerLon");
            itemListAllStatusBoxLocker.lockerActive = jsonObject0.getString("lockerActive");
            itemListAllStatusBoxLocker.lockerqtybox = jsonObject0.getInt("lockerqtybox");
            itemListAllStatusBoxLocker.mappingID = jsonObject0.getString("mappingID");
            itemListAllStatusBoxLocker.userID = jsonObject0.getString("userID");
            itemListAllStatusBoxLocker.userType = jsonObject0.getString("userType");

            itemListAllStatusBoxLocker.LockerBoxId.clear();

            // Read through getString and re-parsed, so either a JSON array or a string containing
            // one is accepted.
            JSONArray jsonArrayLockerBoxId = new JSONArray(jsonObject0.getString("LockerBoxId"));

            for (int i = 0; i < jsonArrayLockerBoxId.length(); i++) {
                JSONObject jsonObject1 = jsonArrayLockerBoxId.getJSONObject(i);
                Log.d("GetDLStatusBox", "boxID=" + jsonObject1.getString("boxID"));
                LockerBoxIdModels itemLockerBoxId = new LockerBoxIdModels();
                itemLockerBoxId.boxID = jsonObject1.getString("boxID");
                itemLockerBoxId.accessID = jsonObject1.getString("accessID");
                itemLockerBoxId.statusAccess = jsonObject1.getString("statusAccess");
                itemLockerBoxId.authorize = jsonObject1.getString("authorize");
                itemLockerBoxId.statusBox = jsonObject1.getString("statusBox");
                itemLockerBoxId.customerUserId = jsonObject1.getString("customerUserId");
                itemLockerBoxId.transnumDelivery = jsonObject1.getString("transnumDelivery");

                // fixed values, not read from the response
                itemLockerBoxId.sendTime = "2018-06-09T15:23:04";
                itemLockerBoxId.receiverName = "Jane Doe";
                itemLockerBoxId.receiverTel = "0800000000";


                // Second nesting level: each box carries a POId array, and each entry needs id,
                // createDate and customerUserId or the whole parse fails.
                JSONArray jsonArrayPOId = new JSONArray(jsonObject1.getString("POId"));

                for (int i2 = 0; i2 < jsonArrayPOId.length(); i2++) {

                    JSONObject jsonObject2 = jsonArrayPOId.getJSONObject(i2);

                    POIdModels itemPOId = new POIdModels();

                    itemPOId.id = jsonObject2.getString("id");
                    itemPOId.createDate = jsonObject2.getString("createDate");
                    itemPOId.customerUserId = jsonObject2.getString("customerUserId");

                    itemLockerBoxId.POId.add(itemPOId);
                }

                itemListAllStatusBoxLocker.LockerBoxId.add(itemLockerBoxId);


            }
            // Added only after every box and POId entry parsed, so the list never holds a
            // half-built locker.
            GData.ListAllStatusBoxLocker.add(itemListAllStatusBoxLocker);

            // Same order as the public parser: globals change only on full success.
            global.Lockerqtybox = itemListAllStatusBoxLocker.lockerqtybox;
            global.LockerPassword = itemListAllStatusBoxLocker.lockerPassword;
            global.LockerCode = itemListAllStatusBoxLocker.lockerCode;
            LockerModel.lockerCode  = itemListAllStatusBoxLocker.lockerCode;

            result = true;
            Log.d("GetDLStatusBox", "GetOK");

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("GetDLStatusBox", "ex1=" + e.getMessage());
        }
        return result;
    }

    /**
     * Posts to the UI thread, so it can be called from a background thread; shows a MaterialDialog
     * with a title, content and one positive button that just closes it.
     */
    private void showMessageBox(final  String Header
            ,final  String Message
            ,final  String Button){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(ListLockerStatusActivity.this)
                        .title(Header)
                        .content(Message)
                        .positiveText(Button)
                        .show();

            }
        });

    }

    /**
     * The OK label goes on the negative button, so listeners receive BUTTON_NEGATIVE. Not
     * cancelable, so back and outside taps do not close it; only the button does.
     */
    private void showDialogOK(String Message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ListLockerStatusActivity.this)
                .setMessage(Message)
                .setNegativeButton(getResources().getText(R.string.text_ok) , okListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Fetches the lockers mapped to global.Telnum and either fills the list or shows one of three
     * dialogs, while progressBarHolder is visible.
     */
    private class GetLockerCheck extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            JsonBody jsonBody = new JsonBody();
            try {
                String url =  global.Base_url_Twister_API+"/LockerUserMapping/GetMappingbyTelnum?";
                url += "Telnum="+global.Telnum;
                Log.d("Status_Locker","url="+url);
                // Returns the raw body text as given by JsonBody.Get; any exception turns into the
                // marker string "fail", which onPostExecute checks.
                return jsonBody.Get(url);
            } catch (Exception ex) {
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Array is cleared before refilling, so running the task again does not duplicate
            // rows.
            progressBarHolder.setVisibility(View.GONE);
            Array.clear();

            // Four outcomes: "fail" gives the network dialog, "406" gives the version dialog, "[]"
            // gives the empty-list dialog, and any other text is parsed as a JSON array of
            // mappings.
            if(!result.equals("fail") && !result.equals("[]") && !result.equals("406")) {

                try {


                    // Text that is not a JSON array throws here; the exception is only printed and
                    // the list stays empty with no dialog.
                    JSONArray jsonarray = new JSONArray(result);

                    for (int i = 0; i < jsonarray.length(); i++) {

                        JSONObject jsonobject = jsonarray.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<String, String>();

                        // A missing key throws and skips the rest; maps already added stay in
                        // Array, but the adapter below is never attached in that case.
                        map.put("mappingID", "" + jsonobject.getString("mappingID"));
                        map.put("lockerID", "" + jsonobject.getString("lockerID"));
                        map.put("lockerCode", "" + jsonobject.getString("lockerCode"));
                        map.put("lockerName", "" + jsonobject.getString("lockerName"));
                        map.put("lockerTypeCode", "" + jsonobject.getString("lockerTypeCode"));
                        map.put("registryCode", "" + jsonobject.getString("registryCode"));
                        map.put("lockerPassword", "" + jsonobject.getString("lockerPassword"));
                        map.put("lockerAddress", "" + jsonobject.getString("lockerAddress"));
                        Log.i("debug","jsonObject1="+jsonobject.getString("lockerAddress"));
                        map.put("zoneID", "" + jsonobject.getString("zoneID"));
                        map.put("lockerLat", "" + jsonobject.getString("lockerLat"));
                        map.put("lockerLon", "" + jsonobject.getString("lockerLon"));
                        map.put("userID", "" + jsonobject.getString("userID"));
                        map.put("firstName", "" + jsonobject.getString("firstName"));
                        map.put("lastName", "" + jsonobject.getString("lastName"));
                        map.put("telephone", "" + jsonobject.getString("telephone"));
                        Log.d("Status_Locker", "mappingID="+jsonobject.getString("mappingID"));
                        Array.add(map);
                    }
                    // The adapter is built from the full Array and attached once per task run.
                    adapter = new Adapter(ListLockerStatusActivity.this, Array);
                    listView.setAdapter(adapter);
                } catch (final JSONException e) {

                    e.printStackTrace();
                }
            }else if(result.equals("406")){
                showDialogOK(""+getResources().getText(R.string.low_version).toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checks BUTTON_NEGATIVE because showDialogOK places its OK button
                                // there.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    dialog.dismiss();
                                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                    try {
                                        // Tries the market: URI first; when no installed app
                                        // handles it, ActivityNotFoundException sends the user to
                                        // the https store page instead. The activity then finishes
                                        // either way.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                    finish();
                                }
                            }
                        });
            }else if(result.equals("fail")){
                AlertDialog.Builder builder = new AlertDialog.Builder(ListLockerStatusActivity.this);
                builder.setMessage(getResources().getText(R.string.text_checkNetwork).toString());
                builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both this dialog and the empty-list one below close this screen and
                        // return to MainActivity when OK is tapped.
                        dialog.dismiss();
                        finish();
                        startActivity(new Intent(getApplication() , MainActivity.class));
                    }
                });
                builder.show();
            }else{
                // Reached for "[]", the only result not caught by the branches above.
                AlertDialog.Builder builder = new AlertDialog.Builder(ListLockerStatusActivity.this);
                builder.setMessage(getResources().getText(R.string.text_NoListShareBox).toString());
                builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        startActivity(new Intent(getApplication() , MainActivity.class));
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Draws the rows of the outer Array field: row number, locker name and address. A row click
     * selects that locker for the status request.
     */
    class Adapter extends BaseAdapter {
        Context context;
        ArrayList<HashMap<String, String>> array;
        int posi[];

        public Adapter(ListLockerStatusActivity context, ArrayList<HashMap<String, String>> array) {
            this.context = context;
            // posi holds each row's own index, so the number shown is position + 1; with three
            // lockers the rows read 1, 2 and 3.
            posi = new int[Array.size()];
            this.array = array;
            for (int i = 0; i < Array.size(); i++) {
                posi[i] = i;
            }

        }
        @Override
        public int getCount() {
            // Counts the outer Array field, the same list object passed in at construction, so it
            // matches the rows drawn in getView.
            return Array.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row's map; callers needing the data read
            // Array.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is given; a reused view is refilled below.
            if (convertView == null)
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.listview_selectlocker_r1, parent, false);
            LinearLayout layout = convertView.findViewById(R.id.layout);
            TextView no = convertView.findViewById(R.id.noTextViewID);
            TextView name = convertView.findViewById(R.id.nameTextViewID);
            TextView info = convertView.findViewById(R.id.infoTextViewID);

            name.setText(Array.get(position).get("lockerName"));
            info.setText("" + Array.get(position).get("lockerAddress"));
            no.setText("" + (posi[position] + 1));

            // The listener is set on every bind, so a recycled row always acts on its current
            // position.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    global.StsLockerAddress = Array.get(position).get("lockerAddress");
                    // lockerLat and lockerLon must be numeric text, because Double.parseDouble
                    // throws NumberFormatException on anything else, including a JSON null turned
                    // into a string.
                    global.StsLockerLat  = Double.parseDouble(Array.get(position).get("lockerLat"));
                    global.StsLockerLon =  Double.parseDouble(Array.get(position).get("lockerLon"));
                    global.StsLockerName = Array.get(position).get("lockerName");
                    global.StsLockerID = Array.get(position).get("lockerID");
                    global.StsUserTelNum = Array.get(position).get("telephone");
                    global.StsLockerCode  = Array.get(position).get("lockerCode");
                    global.StsLockerTypeCode  = Array.get(position).get("lockerTypeCode");
                    global.StsRegistryCode  = Array.get(position).get("registryCode");
                    global.StsLockerPassword  = Array.get(position).get("lockerPassword");
                    global.StszoneID  = Array.get(position).get("zoneID");
                    // The same coordinates are also kept as the original strings alongside the
                    // parsed doubles.
                    global.StslockerLat  = Array.get(position).get("lockerLat");
                    global.StslockerLon  = Array.get(position).get("lockerLon");

                    // Must be set before execute, because GetPublicStatusbyLocker builds its
                    // request URL from global.LockerCode.
                    global.LockerCode = global.StsLockerCode;
                    new GetPublicStatusbyLocker().execute();

                }
            });
            return convertView;
        }
    }

}
