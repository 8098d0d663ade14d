/*
 * Shows the boxes of the locker picked on the previous screen and sends each box button either to
 * granting a friend access or to managing an existing grant. onCreate starts GetStatus, which
 * fetches the access records for global.Allowlockercode on a background thread. Its onPostExecute
 * stores each record as a string map in Array and, by boxID, sets the box1–box3 flags and the
 * index of that record. The button handlers read those flags and indices, so a tap before the
 * fetch finishes treats every box as having no grant. Every back route goes to MainActivity when
 * global.swift_layout is 1, otherwise to SelectLockerActivity, and finishes this screen.
 */
package th.co.melvidor.TwBoxManager.LockerActivity.AllowFriends;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.DataInfo.LockerAccessInfo;
import th.co.melvidor.TwBoxManager.LockerActivity.SelectLockerActivity;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class AllowLockerboxActivity extends AppCompatActivity {
    private static final String TAG = "debugsss";
    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;
    ProgressBar progressBarHolder;
    /**
     * One map per access record, in server order, with every value a string. The positionBoxN
     * fields index into it. Only GetStatus.onPostExecute fills it, and nothing here clears it.
     */
    ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
    List<LockerAccessInfo> lockerAccessInfoss;
    /**
     * Each flag becomes true once a record with that boxID is parsed. False means the box button
     * opens the grant screen instead of the manage screen.
     */
    private boolean box1 = false;
    private boolean box2 = false;
    private boolean box3 = false;
    /**
     * Index in Array of the record for each box. If two records share a boxID, the later index
     * overwrites the earlier one. It is read only when the matching flag is true, so the default 0
     * is never used.
     */
    int positionBox1, positionBox2, positionBox3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allow_lockerbox);
        progressBarHolder = findViewById(R.id.ProgressBar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The fetch runs asynchronously, so the listeners below are attached before any result
        // arrives. Until onPostExecute runs, both flags are false.
        new GetStatus().execute();
        Button allowlockerBt1 = findViewById(R.id.Allowlockerbox1);
        allowlockerBt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("a;dkglas","1=="+box1);
                // With no record for box 1, only box_number "1" is passed. Otherwise the fields of
                // the stored record at positionBox1 are forwarded as extras.
                if (box1 == false) {
                    Intent intent = new Intent(AllowLockerboxActivity.this, AllowfriendLockerActivity.class);
                    intent.putExtra("box_number", "1");
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(AllowLockerboxActivity.this, ManageAllowLockerboxActivity.class);
                    intent.putExtra("locker_code", Array.get(positionBox1).get("lockerCode"));
                    intent.putExtra("box_number", "1");
                    intent.putExtra("AccessID",Array.get(positionBox1).get("accessID"));
                    intent.putExtra("GuestTelnum",Array.get(positionBox1).get("guestTelnum"));
                    // The guest phone and access ID also go into globals alongside the extras.
                    // parseInt throws NumberFormatException if accessID is not a decimal integer;
                    // for example, "12" gives 12.
                    global.GuestTelnum = Array.get(positionBox1).get("guestTelnum");
                    global.AllowAccessID = Integer.parseInt(Array.get(positionBox1).get("accessID"));
                    intent.putExtra("GuestName",Array.get(positionBox1).get("guestfirstName"));
                    intent.putExtra("GuestLastName",Array.get(positionBox1).get("guestlastName"));
                    intent.putExtra("OwnerName",Array.get(positionBox1).get("firstName"));
                    intent.putExtra("OwnerLastName",Array.get(positionBox1).get("lastName"));
                    intent.putExtra("AllowBy",Array.get(positionBox1).get("allowBy"));
                    startActivity(intent);
                    finish();
                }
            }
        });
        Button allowlockerBt2 = findViewById(R.id.Allowlockerbox2);
        allowlockerBt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("a;dkglas","2=="+box1);
                // Same choice as box 1, using box2 and positionBox2. No button here reads box3 or
                // positionBox3; they are only recorded.
                if (box2 == false) {
                    Intent intent = new Intent(AllowLockerboxActivity.this, AllowfriendLockerActivity.class);
                    intent.putExtra("box_number", "2");
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(AllowLockerboxActivity.this, ManageAllowLockerboxActivity.class);
                    intent.putExtra("locker_code", Array.get(positionBox2).get("lockerCode"));
                    intent.putExtra("box_number", "2");
                    intent.putExtra("AccessID",Array.get(positionBox2).get("accessID"));
                    intent.putExtra("GuestTelnum",Array.get(positionBox2).get("guestTelnum"));
                    global.GuestTelnum = Array.get(positionBox2).get("guestTelnum");
                    global.AllowAccessID = Integer.parseInt(Array.get(positionBox2).get("accessID"));
                    intent.putExtra("GuestName",Array.get(positionBox2).get("guestfirstName"));
                    intent.putExtra("GuestLastName",Array.get(positionBox2).get("guestlastName"));
                    intent.putExtra("OwnerName",Array.get(positionBox2).get("firstName"));
                    intent.putExtra("OwnerLastName",Array.get(positionBox2).get("lastName"));
                    intent.putExtra("AllowBy",Array.get(positionBox2).get("allowBy"));
                    startActivity(intent);
                    finish();
                }
            }
        });
        TextView lockerName = findViewById(R.id.lockerIDTextview);
        // The title comes from global.AllowlockerName, which SelectLockerActivity sets when a
        // locker row is tapped.
        lockerName.setText(global.AllowlockerName);
        LinearLayout backbt = findViewById(R.id.buttonback);
        backbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The destination depends on global.swift_layout: 1 goes to MainActivity, any other
            // value to SelectLockerActivity. onBackPressed and onKeyDown use the same rule.
            if(global.swift_layout == 1 ){
                Intent intent = new Intent(getApplication(), MainActivity.class);
                startActivity(intent);
                finish();
            }else{
                Intent intent = new Intent(getApplication(), SelectLockerActivity.class);
                startActivity(intent);
                finish();
            }
            }
        });
    }

    /**
     * Applies the same destination rule as the back view. super runs first, then the destination
     * is started and this screen finished.
     */
    public void onBackPressed() {
        super.onBackPressed();
        if(global.swift_layout == 1 ){
            Intent intent = new Intent(getApplication(), MainActivity.class);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent(getApplication(), SelectLockerActivity.class);
            startActivity(intent);
            finish();
        }
    }
    /**
     * The dialog cannot be cancelled and has a single negative button labelled OK. The listener
     * therefore receives DialogInterface.BUTTON_NEGATIVE as which.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener listener)
    {
        new AlertDialog.Builder(AllowLockerboxActivity.this)
                .setMessage(message)
                .setNegativeButton(getResources().getText(R.string.text_ok), listener)
                .setCancelable(false)
                .create()
                .show();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key starts the next screen, finishes this one and is consumed, so the key-up
        // does not run onBackPressed and start it again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(global.swift_layout == 1 ){
                Intent intent = new Intent(getApplication(), MainActivity.class);
                startActivity(intent);
                finish();
            }else{
                Intent intent = new Intent(getApplication(), SelectLockerActivity.class);
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Posts to the UI thread so it can be called from any thread. The dialog has only a positive
     * button and no callback.
     */
    private void showMessageBox(final String title, final String detail, final String button) {

        // Run in UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(AllowLockerboxActivity.this)
                        .title(title)
                        .content(detail)
                        .positiveText(button)
                        .show();
            }
        });
    }
    /**
     * Shows the progress bar before the request and hides it after. The result string is either
     * "fail" or whatever JsonBody.Get returned.
     */
    private class GetStatus extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg0) {
            JsonBody jsonBody = new JsonBody();
            JSONObject response = new JSONObject();
            try {
                // LockerCode is the code SelectLockerActivity stored in global.Allowlockercode
                // when a row was tapped.
                String url = global.BASE_TWISTER_URL + "/LockerAccess/GetLockerAccess?LockerCode=" + global.Allowlockercode;
                Log.d("a;dkglas","url=="+url);
                return jsonBody.Get(url);
            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(200);
            progressBarHolder.setVisibility(View.GONE);
            // There are four outcomes. "fail" shows the network message. "[]" does nothing, so all
            // boxes stay unassigned. "406" shows the low-version dialog. Any other string is
            // parsed as a JSON array of access records.
            if (!result.equals("fail")) {
                if (!result.equals("[]")) {
                    if (result.equals("406")) {
                        // Pressing OK opens the store listing for this package through a market:
                        // URI. If no activity handles it, the https store page opens instead. This
                        // screen is then finished.
                        showDialogOK(getResources().getText(R.string.low_version).toString(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                dialog.dismiss();
                                                final String appPackageName = getPackageName();
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                                finish();
                                                break;
                                        }
                                    }
                                });
                    }else {
                        // Each field is read with getString, so a missing key throws
                        // JSONException, which is only printed. Records and flags set before that
                        // point remain, and later records are skipped.
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject accessRecord = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("accessID",""+accessRecord.getString("accessID"));
                                map.put("lockerCode",""+accessRecord.getString("lockerCode"));
                                map.put("boxID", "" + accessRecord.getString("boxID"));
                                map.put("guestTelnum", "" + accessRecord.getString("guestTelnum"));
                                map.put("validDate", "" + accessRecord.getString("validDate"));
                                map.put("expireDate",""+accessRecord.getString("expireDate"));
                                map.put("guestfirstName",""+accessRecord.getString("guestfirstName"));
                                map.put("guestlastName",""+accessRecord.getString("guestlastName"));
                                map.put("status",""+accessRecord.getString("status"));
                                map.put("allowBy",""+accessRecord.getString("allowBy"));
                                map.put("firstName",""+accessRecord.getString("firstName"));
                                map.put("lastName",""+accessRecord.getString("lastName"));
                                Log.d("sdngsdg","Data="+map);
                                Array.add(map);
                                String boxID = accessRecord.getString("boxID");

                                // boxID is compared as a string. Values other than "1", "2" or "3"
                                // are kept in Array but set no flag. For example, a record at
                                // index 0 with boxID "2" sets box2 to true and positionBox2 to 0.
                                if(boxID.equals("1")){
                                    box1 = true;
                                    positionBox1 = i;
                                }
                                if(boxID.equals("2")){
                                    box2 = true;
                                    positionBox2 = i;
                                }
                                if(boxID.equals("3")){
                                    box3 = true;
                                    positionBox3 = i;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }else if(result.equals("fail")) {
                // The request failed: shows the network_fail title with the text_check message and
                // an OK button.
                showMessageBox(getResources().getText(R.string.network_fail).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
            }
        }

    }
}
