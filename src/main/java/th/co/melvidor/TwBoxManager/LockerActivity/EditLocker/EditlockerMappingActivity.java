/*
 * Lets the user edit a locker's name, address and map position and manage which users are mapped
 * to it. On creation the form is filled from values held in global, and a background task fetches
 * the locker's user mappings and shows them in a grid with one checkbox per row. The checkbox
 * state is tracked by row position in checks. The save button validates the five address fields
 * and sends the whole locker record in one PUT. The delete button sends the checked mapping IDs in
 * one DELETE. The map picker returns a new position through onActivityResult, which writes it into
 * global, where the save check and the PUT read it. Every exit path picks the next screen from
 * global.swift_layout.
 */
package th.co.melvidor.TwBoxManager.LockerActivity.EditLocker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.LockerActivity.LockerMenuActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Utils.ExpandableHeightGridView;
import th.co.melvidor.TwBoxManager.global;

public class EditlockerMappingActivity extends AppCompatActivity {
    private static final String TAG = "debug";

    ImageView mapchange;
    EditText namelocker,editlockeraddressEditText,editlockerstreetEditText,editlockercityEditText,editlockercountryEditText,editlockerzipEditText;
    ProgressBar progressBarHolder;
    Button regButton;
    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;

    TextView latandlnt, latss, lngss;
    EditText elocation;
    ExpandableHeightGridView list;
    /**
     * Set by DeleteMapping after a successful delete: true means the current user's own mapping
     * was among the checked rows and the screen is left, false means the screen is reloaded.
     */
    boolean deleteme = true;

    /**
     * Rows from the mapping fetch, one map per mapping with the keys mappingID, userID, firstName,
     * lastName and telephone. It is cleared before each refill and shared with the adapter.
     */
    ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
    /**
     * Holds one entry per row, at the row's position: 0 while unchecked, otherwise the row's
     * mappingID parsed as an integer. The delete button and DeleteMapping both read it.
     */
    ArrayList<Integer> checks = new ArrayList<>();

    /**
     * The mappingID of the row whose telephone equals global.EUserTelNum. It stays null until the
     * adapter builds the view for such a row.
     */
    String userMappingID;
    /**
     * Fills the form from global, starts the mapping fetch and wires the buttons. The list and
     * checks only hold data once GetLockerUserMap finishes, so a delete pressed earlier finds no
     * checked rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editlocker_mapping);
        mapchange = findViewById(R.id.mapchange);
        progressBarHolder = findViewById(R.id.ProgressBar);
        EditlockerMappingActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        namelocker = findViewById(R.id.namelocker);
        namelocker.setText(global.ELockerName);
        latss = findViewById(R.id.lat);
        lngss = findViewById(R.id.lng);
        editlockeraddressEditText = findViewById(R.id.editlockeraddressEditText);
        editlockerstreetEditText = findViewById(R.id.editlockerstreetEditText);
        editlockercityEditText = findViewById(R.id.editlockercityEditText);
        editlockercountryEditText = findViewById(R.id.editlockercountryEditText);
        editlockerzipEditText = findViewById(R.id.editlockerzipEditText);
        // The five address fields cannot take focus.
        editlockeraddressEditText.setFocusable(false);
        editlockerstreetEditText.setFocusable(false);
        editlockercityEditText.setFocusable(false);
        editlockercountryEditText.setFocusable(false);
        editlockerzipEditText.setFocusable(false);

        latandlnt = findViewById(R.id.latandlnt);
        elocation = findViewById(R.id.elocation);
        // Uses the string forms ElockerLat and ElockerLon, which are distinct fields from the
        // doubles ELockerLat and ELockerLon checked on save. For example, "1.5" and "2.5" display
        // as "1.5,\n2.5".
        String texts = global.ElockerLat + ",\n" + global.ElockerLon;
        elocation.setText(texts);
        elocation.setFocusable(false);
        // The address is kept as one comma-joined string in the order address, street, city,
        // country, zip, the same order UserMapping joins them. "a,b,c,d,e" fills all five fields.
        // "a,b" fills the first two and leaves the rest as they are. String.split also drops
        // trailing empty parts, so "a,b,,," gives only two parts.
        if (global.ELockerAddress != null) {
            String[] split = global.ELockerAddress.split(",");
            setTextData(split, editlockeraddressEditText, 0);
            setTextData(split, editlockerstreetEditText, 1);
            setTextData(split, editlockercityEditText, 2);
            setTextData(split, editlockercountryEditText, 3);
            setTextData(split, editlockerzipEditText, 4);
        }

        list = findViewById(R.id.list);
        list.setExpanded(true);
        list.setFocusable(false);
        latandlnt.setText(texts);
        // The listener is empty, so tapping a row does nothing; rows are selected only through
        // their checkbox.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        new GetLockerUserMap().execute();

        Button editlocationbtn = findViewById(R.id.editlocationbtn);
        editlocationbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 1000 is the one onActivityResult checks for.
                Intent intent = new Intent(getApplication(),LockerMapEditActivity.class);
                EditlockerMappingActivity.this.startActivityForResult(intent,1000);
            }
        });
        LinearLayout buttonback = findViewById(R.id.buttonback);
        buttonback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A swift_layout of 1 returns to LockerMenuActivity; any other value returns to
                // ListEdit_locker. onBackPressed, onKeyDown and the save and delete tasks make the
                // same choice.
                if (global.swift_layout == 1){
                    startActivity(new Intent(getApplication(), LockerMenuActivity.class));
                    finish();
                }else{
                    startActivity(new Intent(getApplication(), ListEdit_locker.class));
                    finish();
                }

            }
        });
        regButton = findViewById(R.id.regButton);
        regButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both coordinates, read as doubles, must be non-zero. The fields are then checked
                // in order, and only the first failing field gets an error. Commas are rejected
                // because the fields are joined with commas and split on load. For example, a
                // street of "A,B" would load back as street "A" and city "B", shifting every later
                // field.
                if(global.ELockerLat != 0 && global.ELockerLon != 0){
                    if (!editlockeraddressEditText.getText().toString().isEmpty() && !editlockeraddressEditText.getText().toString().contains(",")) {
                        if (!editlockerstreetEditText.getText().toString().isEmpty() && !editlockerstreetEditText.getText().toString().contains(",")) {
                            if (!editlockercityEditText.getText().toString().isEmpty() && !editlockercityEditText.getText().toString().contains(",")) {
                                if (!editlockercountryEditText.getText().toString().isEmpty() && !editlockercountryEditText.getText().toString().contains(",")) {
                                    if (!editlockerzipEditText.getText().toString().isEmpty()  && !editlockerzipEditText.getText().toString().contains(",")) {
                                        new UserMapping().execute();
                                    } else {
                                        editlockerzipEditText.setError(getResources().getText(R.string.text_null));
                                    }
                                } else {
                                    editlockercountryEditText.setError(getResources().getText(R.string.text_null));
                                }
                            } else {
                                editlockercityEditText.setError(getResources().getText(R.string.text_null));
                            }
                        } else {
                            editlockerstreetEditText.setError(getResources().getText(R.string.text_null));
                        }
                    } else {
                        editlockeraddressEditText.setError(getResources().getText(R.string.text_null));
                    }
                }else{
                    showMessageBox(getResources().getText(R.string.text_error).toString(),getResources().getText(R.string.map_locker).toString(),"OK");
                }
            }
        });
        Button delete = findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String mappingIDs = null;
                // Collects the mappingIDs of checked rows into a comma-separated string for the
                // manyID query. Unchecked rows hold 0 and are skipped; if nothing is checked,
                // mappingIDs stays null.
                for (int z = 0; z < checks.size(); z++) {
                    if (checks.get(z) != 0) {
                        if (mappingIDs == null) {
                            mappingIDs = "" + String.valueOf(checks.get(z));
                        } else {
                            mappingIDs = mappingIDs + "," + String.valueOf(checks.get(z));
                        }
                    }
                }
                boolean flag = false;
                // flag is true when the current user's own mapping (userMappingID) is among the
                // checked rows; only then is a confirmation asked before deleting.
                for (int a = 0; a < checks.size(); a++) {
                    if(String.valueOf(checks.get(a)).equals(userMappingID)){
                        flag = true;
                        break;
                    }
                }
                // In the confirmation dialog the positive button carries the cancel text and only
                // dismisses. The negative button carries the OK text and runs the delete; see
                // showDialogOK.
                if(flag){
                    // A final copy is needed so the anonymous listener can read the IDs.
                    final String finalMappingIDs = mappingIDs;
                    showDialogOK(getResources().getText(R.string.text_content).toString(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            dialog.dismiss();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            new DeleteMapping(finalMappingIDs).execute();
                                            break;
                                    }
                                }
                            });
                }else{
                    new DeleteMapping(mappingIDs).execute();
                }
            }
        });
    }
    /**
     * Runs super first, which finishes the activity by default, then opens the same next screen as
     * the back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (global.swift_layout == 1){
            startActivity(new Intent(getApplication(), LockerMenuActivity.class));
            finish();
        }else{
            startActivity(new Intent(getApplication(), ListEdit_locker.class));
            finish();
        }
    }
    /**
     * Copies part index of the split address into the field. If the address has fewer parts than
     * index + 1, the index error is swallowed and the field keeps its current text.
     */
    void setTextData(String parts[], EditText editText, int index) {
        try {
            editText.setText(parts[index]);
        } catch (Exception e) {

        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Navigates away on the back key and consumes it, so the key-up does not run
        // onBackPressed and navigate a second time.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (global.swift_layout == 1){
                startActivity(new Intent(getApplication(), LockerMenuActivity.class));
                finish();
            }else{
                startActivity(new Intent(getApplication(), ListEdit_locker.class));
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code passed when LockerMapEditActivity is started. Back hands back
        // no lat/lng, and the location stays as it was.
        if (requestCode == 1000) { // from location
            if (data != null && data.getStringExtra("lat") != null) {
                global.ElockerLat = data.getStringExtra("lat");
                global.ElockerLon = data.getStringExtra("lng");
                // These doubles are what the save check and the PUT read. Double.parseDouble
                // throws NumberFormatException if the returned text is not a number.
                global.ELockerLat = Double.parseDouble(global.ElockerLat);
                global.ELockerLon = Double.parseDouble(global.ElockerLon);
            }
            // Both views are refreshed even when nothing came back, showing the unchanged
            // location.
            String texts = global.ElockerLat + ",\n" + global.ElockerLon;
            elocation.setText(texts);
            latandlnt.setText(texts);
        }

    }
    /**
     * Adapter showing one row per mapping, with the user's name and a checkbox. getItem and
     * getItemId both return the position, not the row data.
     */
    class setAccess extends BaseAdapter {
        Context c;
        ArrayList<HashMap<String, String>> array;

        public setAccess(Context c, ArrayList<HashMap<String, String>> array) {
            this.c = c;
            this.array = array;
            // Adds one 0 per row at index i. Starting from an empty checks, this makes each row's
            // position index its own entry.
            for (int i = 0; i < array.size(); i++) {
                checks.add(i, 0);
            }
        }

        @Override
        public int getCount() {
            return array.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view is reused when one is given; otherwise the row layout is inflated.
            if (convertView == null) {
                convertView = ((Activity) c).getLayoutInflater().inflate(R.layout.adapter_list_user_access, parent, false);
            }

            ImageView user = convertView.findViewById(R.id.user);
            EditText user1 = convertView.findViewById(R.id.user1);
            CheckBox ch_user1 = convertView.findViewById(R.id.ch_user1);

            // The values are never null because GetLockerUserMap stores each one as "" plus the
            // JSON string. A row with both names empty shows the placeholder text.
            if (array.get(position).get("firstName").isEmpty() && array.get(position).get("lastName").isEmpty()) {
                user1.setText(getResources().getText(R.string.text_noname));
            } else {
                user1.setText(array.get(position).get("firstName") + " " + array.get(position).get("lastName"));
            }
            // The current user's row is found by telephone number, and its mappingID drives the
            // confirmation before delete and the leave-or-reload choice after it.
            if (array.get(position).get("telephone").equals(global.EUserTelNum)) {
                userMappingID = array.get(position).get("mappingID");
            }

            // A new listener is attached on every bind and captures this position. Integer.valueOf
            // throws NumberFormatException if the row's mappingID is not a whole number.
            ch_user1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        checks.set(position,Integer.valueOf(array.get(position).get("mappingID")));
                    } else {
                        checks.set(position,0);
                    }
                }
            });

            return convertView;
        }

    }
    /**
     * Fetches the locker's user mappings and fills the list. An exception in the request becomes
     * the result "fail".
     */
    private class GetLockerUserMap extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            JsonBody jsonBody = new JsonBody();
            try {
                // The mappings are looked up by global.ELockerCode, while the save and delete
                // calls use other keys.
                String url = global.BASE_TWISTER_URL + "/LockerUserMapping/GetMappingbyLockerCode?LockerCode=" + global.ELockerCode;
                return jsonBody.Get(url);
            } catch (Exception e) {
                return "fail";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clearing first keeps a second load from appending duplicate rows.
            Array.clear();
            outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(200);
            progressBarHolder.setVisibility(View.GONE);
            // The results "fail", "[]" and "406" are handled apart from parsing. An empty list
            // gets the same network-failure message as a failed request. "406" shows the
            // low-version dialog.
            if (result.equals("fail") || result.equals("[]") || result.equals("406")) {
                if (result.equals("406")) {
                    showDialogOKUpdata(getResources().getText(R.string.low_version).toString(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            dialog.dismiss();
                                            final String appName = getPackageName();
                                            try {
                                                // The market scheme is tried first. If no app
                                                // handles it, startActivity throws
                                                // ActivityNotFoundException and the web store page
                                                // is opened instead. Either way this screen is then
                                                // finished.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                                            }
                                            EditlockerMappingActivity.this.finish();
                                            break;
                                    }
                                }
                            });
                } else {
                    showMessageBox(getResources().getText(R.string.network_fail).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
                }
            } else {
                try {
                    // Every element must have all five keys. A missing key makes getString throw
                    // JSONException, caught below, and the adapter is then not set, so the list
                    // stays as it was.
                    JSONArray all = new JSONArray(result);
                    for (int i = 0; i < all.length(); i++) {

                        JSONObject cell = all.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("mappingID", "" + cell.getString("mappingID"));
                        map.put("userID", "" + cell.getString("userID"));
                        map.put("firstName", "" + cell.getString("firstName"));
                        map.put("lastName", "" + cell.getString("lastName"));
                        map.put("telephone", "" + cell.getString("telephone"));

                        Array.add(map);
                    }
                    // A new adapter is built on every load; its constructor adds the zero entries
                    // to checks.
                    setAccess customAdapter = new setAccess(EditlockerMappingActivity.this,Array);
                    list.setAdapter(customAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessageBox(getResources().getText(R.string.text_error).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
                }
            }

        }
    }
    /**
     * Sends the whole locker record, with the edited name, address and position, as a PUT to the
     * locker's Lockerinfo entry.
     */
    private class UserMapping extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            JsonBody jsonBody = new JsonBody();
            try {
                // Joins the five fields with commas, in the order onCreate splits them. This order
                // and the comma check on save must stay in step.
                String address = editlockeraddressEditText.getText() + "," +
                        editlockerstreetEditText.getText() + "," +
                        editlockercityEditText.getText().toString() + "," +
                        editlockercountryEditText.getText().toString() + "," +
                        editlockerzipEditText.getText();

                String url = global.BASE_TWISTER_URL + "/Lockerinfo/" + global.ELockerID;
                JSONObject args = new JSONObject();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String lastupdate = sdf.format(new Date());

                // Every value is sent as a string through "" plus the value. The coordinates go as
                // the doubles' string forms, so 1.5 is sent as "1.5".
                args.put("lockerID", "" + global.ELockerID);
                args.put("lockerCode", "" + global.ELockerCode);
                args.put("lockerName", "" + namelocker.getText().toString());
                args.put("userID", "" + global.id);
                args.put("lockerTypeCode", "" + global.ELockerTypeCode);
                args.put("registryCode", "" + global.ERegistryCode);
                args.put("lockerPassword", "" + global.ELockerPassword);
                args.put("lockerAddress", "" + address);
                args.put("zoneId", "" + global.EzoneID);
                args.put("lockerLat", "" + global.ELockerLat);
                args.put("lockerLon", "" + global.ELockerLon);
                args.put("lockerActive", "" + "Y");
                args.put("updatedBy", "" + global.id);


                return jsonBody.Put(url, args);
            } catch (Exception e) {
                return "fail";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBarHolder.setVisibility(View.GONE);
            // Failure results are handled as in GetLockerUserMap: "406" shows the update dialog,
            // while "fail" and "[]" show the network-failure message.
            if (result.equals("fail") || result.equals("[]") || result.equals("406")) {
                if (result.equals("406")) {
                    showDialogOKUpdate(getResources().getText(R.string.low_version).toString(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            dialog.dismiss();
                                            final String appName = getPackageName();
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                                            }
                                            EditlockerMappingActivity.this.finish();
                                            break;
                                    }
                                }
                            });
                } else {
                    showMessageBox(getResources().getText(R.string.network_fail).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
                }
            } else {
                try {
                    JSONObject jObject = new JSONObject(result);
                    // Only a status of "Success" leaves the form. Any other status leaves the user
                    // on the form with no message, and a parse error is only logged.
                    String aJsonString = jObject.getString("status");
                    if (aJsonString.equals("Success")) {
                        if (global.swift_layout == 1){
                            startActivity(new Intent(getApplication(), LockerMenuActivity.class));
                            finish();
                        }else{
                            startActivity(new Intent(getApplication(), ListEdit_locker.class));
                            finish();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Deletes every mapping ID in mappingIDs with one DELETE request, then either leaves the screen
     * or reloads it.
     */
    private class DeleteMapping extends AsyncTask<String, Void, String> {
        String mappingIDs;
        public DeleteMapping(String mappingIDs) {

            this.mappingIDs = mappingIDs;
        }
        @Override
        protected String doInBackground(String... params) {
            JsonBody jsonBody = new JsonBody();
            try {

                // The IDs are appended as built by the delete button, so checked IDs 12 and 15
                // give manyID=12,15.
                String url = global.BASE_TWISTER_URL + "/LockerUserMapping/RemoveMappingManyID?manyID="+mappingIDs;
                return jsonBody.Delete(url);
            } catch (Exception e) {
                return "fail";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A failed request or a "[]" reply is ignored without a message, and the checked rows
            // stay as they are.
            if (result.equals("fail") || result.equals("[]")) {

            } else {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String aJsonString = jObject.getString("status");
                    if (aJsonString.equals("Success")) {

                        // leave the screen if the current user's own mapping was selected, otherwise reload it
                        for(int a = 0; a < checks.size(); a++){
                            // userMappingID stays null when no row is the current user's, and then
                            // nothing matches, so the screen is reloaded.
                            if(String.valueOf(checks.get(a)).equals(userMappingID)){
                                deleteme = true;
                                break;
                            }else{
                                deleteme = false;
                            }
                        }
                        // The reload starts a fresh instance of this activity, so the list, checks
                        // and userMappingID are rebuilt from the server.
                        if(deleteme){
                            if (global.swift_layout == 1){
                                startActivity(new Intent(getApplication(), LockerMenuActivity.class));
                                finish();
                            }else{
                                startActivity(new Intent(getApplication(), ListEdit_locker.class));
                                finish();
                            }

                        }else{
                            startActivity(new Intent(getApplication(), EditlockerMappingActivity.class));
                            finish();
                        }

                    }

                } catch (Exception e) {

                }
            }
        }
    }
    /**
     * Shows a single-button dialog through runOnUiThread, so callers on any thread can use it. On
     * the UI thread it runs at once.
     */
    private void showMessageBox(final String title, final String content, final String positiveText) {
        // Build the dialog
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                new MaterialDialog.Builder(EditlockerMappingActivity.this)
                        .title(title)
                        .content(content)
                        .positiveText(positiveText)
                        .show();

            }
        });
    }
    /**
     * Confirmation dialog whose labels are swapped against the button constants: the positive
     * button shows the cancel text and the negative button shows the OK text. One listener
     * receives both, and callers tell them apart by which.
     */
    private void showDialogOK(String Message,
                              DialogInterface.OnClickListener onClickListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(Message)
                .setPositiveButton(getResources().getText(R.string.text_cancel).toString(), onClickListener)
                .setNegativeButton(getResources().getText(R.string.text_ok), onClickListener)
                .create()
                .show();
    }
    /**
     * Builds the same single-button dialog as showMessageBox.
     */
    private void showMessage(final String title, final String content, final String positiveText) {
        // Build the dialog
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                new MaterialDialog.Builder(EditlockerMappingActivity.this)
                        .title(title)
                        .content(content)
                        .positiveText(positiveText)
                        .show();

            }
        });
    }

    /**
     * Single-button dialog used by the save task. Its one button is the negative button with the
     * OK text, so listeners act in their BUTTON_NEGATIVE branch. It is not cancelable, so the back
     * key or a tap outside does not close it.
     */
    private void showDialogOKUpdate(String Message,
                                    DialogInterface.OnClickListener onClickListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(Message)
                .setNegativeButton(getResources().getText(R.string.text_ok), onClickListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Same dialog as showDialogOKUpdate, used by the mapping fetch.
     */
    private void showDialogOKUpdata(String Message,
                                    DialogInterface.OnClickListener onClickListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(Message)
                .setNegativeButton(getResources().getText(R.string.text_ok), onClickListener)
                .setCancelable(false)
                .create()
                .show();
    }
}
