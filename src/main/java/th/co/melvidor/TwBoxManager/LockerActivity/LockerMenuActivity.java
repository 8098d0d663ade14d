/*
 * Runs the locker menu, which lets the user add a locker by scanning its QR code or edit lockers
 * already linked to their phone number. Adding goes from the scanner result in onActivityResult to
 * GetLockerCheck, which fetches the user's mappings to reject a locker already linked. It then
 * goes to GetLocker, which loads the locker by code, stores its fields in the static fields of
 * global and opens the add-mapping screen when the QR registry code matches. Editing runs
 * GetLockerSize, which parses the mappings into Array and opens either the single-locker edit
 * screen or the list screen. Every network task maps an exception to the string "fail", and every
 * error is shown through showMessageBox.
 */
package th.co.melvidor.TwBoxManager.LockerActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.DataInfo.RegisterUserDataInfo;
import th.co.melvidor.TwBoxManager.LockerActivity.AddLocker.AddlockerMappingActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.EditLocker.EditlockerMappingActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.EditLocker.ListEdit_locker;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.ScanQRcode.ScanQRcodeActivity;
import th.co.melvidor.TwBoxManager.global;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class LockerMenuActivity extends AppCompatActivity {
    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;
    private String PhoneNumber;


    RegisterUserDataInfo registerUserDataInfo;

    /**
     * Filled by GetLockerSize with one map per mapping, keyed by the same names as the JSON
     * fields; it is cleared on each response so entries from earlier taps never pile up.
     */
    ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
    /**
     * Made visible in GetLockerSize.onPreExecute and hidden again at the end of its onPostExecute;
     * the add path never shows it.
     */
    ProgressBar progressBarHolder;
    private static final String TAG = "debugssssss";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locker_menu);


        // global.id must be non-null here, because a null would throw on the first equals; the
        // literal text "null" is also treated as missing. The box only warns the user, and setup
        // below continues either way.
        if (global.id.equals("null")||global.id.isEmpty()||global.id.equals("")){
            showMessageBox("ไม่มี ID User",getResources().getText(R.string.text_check).toString(),getResources().getText(R.string.text_ok).toString());
        }
        // Telnum is checked because both mapping queries below append it to their request URL.
        if (global.Telnum.equals("null")||global.Telnum.isEmpty()||global.Telnum.equals("")){
            showMessageBox("ไม่มี Telnum",getResources().getText(R.string.text_check).toString(),getResources().getText(R.string.text_ok).toString());
        }
        progressBarHolder = findViewById(R.id.ProgressBar);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Asks for all five permissions at once with request code 1 if any one is missing; the
        // menu is built without waiting for the user's answer.
        if (!checkRunTimePermission())
            ActivityCompat.requestPermissions(LockerMenuActivity.this, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH
                    , Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA}, 1);


        LinearLayout addLockerButton = findViewById(R.id.addLockerButton);
        addLockerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The flag is set before the scanner starts; request code 2 is the one
                // onActivityResult checks for the scan result.
                global.WhatScanQrCode = 1;
                Intent goToScan = new Intent(LockerMenuActivity.this, ScanQRcodeActivity.class);
                startActivityForResult(goToScan, 2);

            }
        });


        LinearLayout editLockerButton = findViewById(R.id.editLockerButton);
        editLockerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // A new task is made on each tap because an AsyncTask instance can only be
                // executed once.
                new GetLockerSize().execute();
            }
        });


        Button goBackButton = findViewById(R.id.buttonback);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to MainActivity and finishes, so this menu does not remain on the back
                // stack.
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);    //ให้ทำตามปกติ
        String barcode_full;

        // Only a scan launched with request code 2 that ends with RESULT_OK is handled; a
        // cancelled scan is ignored silently.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {

                try {
                    // The code must read "lockerCode,registryCode". "ABC,123" splits into two
                    // parts and continues, while "ABC" and "A,B,C" show the QR error. "ABC," also
                    // fails, because split drops trailing empty strings and leaves one part.
                    barcode_full = data.getStringExtra("barcode_text");
                    String[] parts = barcode_full.split(",");
                    if (barcode_full.contains(",") && parts.length == 2) {

                        new GetLockerCheck(barcode_full).execute();
                    }else {
                        showMessageBox(getResources().getText(R.string.text_error).toString(),getResources().getText(R.string.text_qrcode).toString(),getResources().getText(R.string.text_ok).toString());
                    }

                } catch (Exception e) {
                    showMessageBox(getResources().getText(R.string.text_error).toString(),e.getLocalizedMessage(),getResources().getText(R.string.text_ok).toString());
                }
            }
        }

    }


    /**
     * Looks up the user's existing mappings so a locker that is already linked is refused before
     * its details are fetched.
     */
    private class GetLockerCheck extends AsyncTask<String, Void, String> {
        String lockerCode, barcode_full;
        boolean alreadyAdded = false;

        public GetLockerCheck(String barcode_full) {
            super();
            // The constructor runs on the caller's thread, so the locker code is split out before
            // the task starts; only the part before the comma is compared.
            lockerCode = barcode_full.split(",")[0];
            this.barcode_full = barcode_full;


        }


        @Override
        protected String doInBackground(String... params) {
            JsonBody json = new JsonBody();
            JSONObject jsonObjSnd = new JSONObject();

            try {
                // Any exception from the GET becomes the sentinel "fail", which onPostExecute
                // tests for.
                return json.Get(global.BASE_TWISTER_URL + "/LockerUserMapping/GetMappingbyTelnum?Telnum=" + global.Telnum);
            } catch (Exception ex) {
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // the response holds locker passwords, so only its size is logged
            Log.d("fksaljfl", "length=" + result.length());
            // "[]" means the user has no mappings, so nothing can clash and the lookup goes
            // straight to GetLocker. "fail" shows the network error instead.
            if (result.equals("fail") || result.equals("[]")) {
                if (!result.equals("fail")) {
                    new GetLocker(barcode_full).execute();
                } else {
                    showMessageBox(LockerMenuActivity.this.getResources().getText(R.string.network_fail).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_check).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_ok).toString());
                }
            } else {
                try {
                    JSONArray jsonlist = new JSONArray(result);
                    // Stops at the first mapping whose lockerCode equals the scanned one; if none
                    // matches, alreadyAdded stays false. For example, with mappings A and B,
                    // scanning B sets it true at i = 1.
                    for (int i = 0; i < jsonlist.length(); i++) {
                        JSONObject c = jsonlist.getJSONObject(i);
                        if(c.getString("lockerCode").equals(lockerCode)){
                            alreadyAdded = true;
                            break;
                        }else{
                            alreadyAdded = false;
                        }
                    }

                    if(alreadyAdded == false){
                        new GetLocker(barcode_full).execute();
                    }else{
                        showMessageBox(LockerMenuActivity.this.getResources().getText(R.string.text_error).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_add2).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_ok).toString());
                    }

                } catch (Exception ex) {
                    showMessageBox(LockerMenuActivity.this.getResources().getText(R.string.text_error).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_check).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_ok).toString());
                }
            }
        }
    }

    /**
     * Fetches the scanned locker by its code and opens AddlockerMappingActivity only if the
     * registry code in the QR matches the server's.
     */
    private class GetLocker extends AsyncTask<String, Void, String> {
        String barcodeText;


        /**
         * Clears every global locker field first, so values from an earlier scan cannot survive if
         * this request or its parsing fails.
         */
        public GetLocker(String barcodeText) {
            super();
            this.barcodeText = barcodeText;
            global.LockerID = "";
            global.Lockercode = "";
            global.lockertypecode = "";
            global.registercode = "";
            global.lockerpassword = "";
            global.lockerpassword = "";
            global.lat = "";
            global.lnt = "";
            global.lockerAddress = "";
            global.zoneID = "";
            global.lockerActive = "";
            global.createdBy = "";
            global.createdDate = "";
            global.updatedBy = "";
            global.updatedDate = "";
        }


        @Override
        protected String doInBackground(String... params) {
            JsonBody json = new JsonBody();
            JSONObject jsonObjSnd = new JSONObject();



            // Index 0 is the locker code; onActivityResult has already made sure there are exactly
            // two parts.
            String split[] = barcodeText.split(",");


            try {
                return json.Get(global.BASE_TWISTER_URL + "/LockerInfo/GetLockerbyQRCode?LockerCode=" + split[0]);
            } catch (Exception ex) {
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // the response holds the locker password, so only its size is logged
            Log.d("ghjfghj", "length=" + result.length());
            // An empty array gets the same network-failure message as a thrown request.
            if (result.equals("fail") || result.equals("[]")) {
                showMessageBox(LockerMenuActivity.this.getResources().getText(R.string.network_fail).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_check).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_ok).toString());
            } else {


                try {


                    // The response must be a single JSON object. getString throws when a key is
                    // missing, which leaves the fields set so far filled and the rest empty from
                    // the constructor.
                    JSONObject JsonObk = new JSONObject(result);
                    global.LockerID = "" + JsonObk.getString("lockerID");
                    global.Lockercode = "" + JsonObk.getString("lockerCode");
                    global.lockertypecode = "" + JsonObk.getString("lockerTypeCode");
                    global.registercode = "" + JsonObk.getString("registryCode");
                    global.lockerpassword = "" + JsonObk.getString("lockerPassword");
                    global.lockerpassword = "" + JsonObk.getString("lockerPassword");
                    global.lat = "" + JsonObk.getString("lockerLat");
                    global.lnt = "" + JsonObk.getString("lockerLon");
                    global.lockerAddress = "" + JsonObk.getString("lockerAddress");
                    global.zoneID = "" + JsonObk.getString("zoneID");
                    global.lockerActive = "" + JsonObk.getString("lockerActive");
                    global.createdBy = "" + JsonObk.getString("createdBy");
                    global.createdDate = "" + JsonObk.getString("createdDate");
                    global.updatedBy = "" + JsonObk.getString("updatedBy");
                    global.updatedDate = "" + JsonObk.getString("updatedDate");

                    String[] parts = barcodeText.split(",");


                    // parts[1] exists because only two-part codes reach this task. With QR
                    // "ABC,123" and registryCode "123", the add screen opens with qrcode_card
                    // "ABC"; any other registry code shows the QR error.
                    if (parts[1].equals(global.registercode)) {
                        Intent intent = new Intent(LockerMenuActivity.this, AddlockerMappingActivity.class);
                        intent.putExtra("qrcode_card", parts[0]);
                        intent.putExtra("lockerTypeCode", global.lockertypecode);
                        intent.putExtra("barcodeText", barcodeText);
                        startActivity(intent);

                    } else {
                        showMessageBox(LockerMenuActivity.this.getResources().getText(R.string.text_error).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_qrcode).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_ok).toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessageBox(LockerMenuActivity.this.getResources().getText(R.string.text_error).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_check).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_ok).toString());
                }



            }

        }
    }


    /**
     * Loads the user's mappings for editing and picks between the direct edit screen and the list
     * screen from how many come back.
     */
    private class GetLockerSize extends AsyncTask<String, Void, String> {
        //showProgress
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            JsonBody json = new JsonBody();
            JSONObject jsonObjSnd = new JSONObject();

            try {
                return json.Get(global.BASE_TWISTER_URL + "/LockerUserMapping/GetMappingbyTelnum?Telnum=" + global.Telnum);
            } catch (Exception ex) {
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // the response holds locker passwords, so only its size is logged
            Log.d("faslmf", "Data length=" + result.length());
            // Cleared before any branch, so on a failed or empty result Array is left empty.
            Array.clear();
            // Three results skip parsing: "fail", "[]" and the exact string "406", which is
            // handled as an outdated-app response.
            if (result.equals("fail") || result.equals("[]") || result.equals("406")) {

                if (result.equals("406")) {
                    // The dialog cannot be dismissed without pressing its single OK button, which
                    // is set as the negative button, so the listener checks BUTTON_NEGATIVE. It
                    // opens the store page through the market scheme, falls back to the https page
                    // if no app handles that scheme, and then finishes this activity.
                    showDialogOKUpdata(LockerMenuActivity.this.getResources().getText(R.string.low_version).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                dialog.dismiss();
                                String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                finish();

                            }
                        }
                    });
                } else if (result.equals("[]")) {
                    // An empty mapping list means there is nothing to edit.
                    showMessageBox(LockerMenuActivity.this.getResources().getText(R.string.text_error).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_edit2).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_ok).toString());
                } else {
                    showMessageBox(LockerMenuActivity.this.getResources().getText(R.string.network_fail).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_check).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_ok).toString());
                }
            } else {
//mappingID | lockerID| lockerCode|lockerName|lockerTypeCode |registryCode |lockerPassword |lockerAddress|zoneID| lockerLat|lockerLon | userID |firstName|lastName|telephone
                try {

                    // Every element must have all fifteen keys. A missing key throws, is caught
                    // below, and can leave Array holding the entries parsed before it.
                    JSONArray jsonlist = new JSONArray(result);

                    for (int i = 0; i < jsonlist.length(); i++) {
                        JSONObject c = jsonlist.getJSONObject(i);


                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put("mappingID", "" + c.getString("mappingID"));
                        map.put("lockerID", "" + c.getString("lockerID"));

                        map.put("lockerCode", "" + c.getString("lockerCode"));


                        map.put("lockerName", "" + c.getString("lockerName"));
                        map.put("lockerTypeCode", "" + c.getString("lockerTypeCode"));

                        map.put("registryCode", "" + c.getString("registryCode"));
                        map.put("lockerPassword", "" + c.getString("lockerPassword"));

                        map.put("lockerAddress", "" + c.getString("lockerAddress"));
                        map.put("zoneID", "" + c.getString("zoneID"));

                        map.put("lockerLat", "" + c.getString("lockerLat"));
                        map.put("lockerLon", "" + c.getString("lockerLon"));

                        map.put("userID", "" + c.getString("userID"));
                        map.put("firstName", "" + c.getString("firstName"));
                        map.put("lastName", "" + c.getString("lastName"));
                        map.put("telephone", "" + c.getString("telephone"));


                        Array.add(map);
                    }
                    // With exactly one mapping, its values are copied into the global E fields and
                    // the edit screen opens directly. With any other count, the list screen opens
                    // instead.
                    if (Array.size() == 1) {
                        //set in twister global


                        global.ELockerAddress = Array.get(0).get("lockerAddress");

                        // parseDouble throws NumberFormatException on a non-numeric coordinate,
                        // which reaches the generic error below; the coordinates are also kept as
                        // strings in ElockerLat and ElockerLon.
                        global.ELockerLat = Double.parseDouble(Array.get(0).get("lockerLat"));
                        global.ELockerLon = Double.parseDouble(Array.get(0).get("lockerLon"));
                        global.ELockerName = Array.get(0).get("lockerName");
                        global.ELockerID = Array.get(0).get("lockerID");
                        global.EUserTelNum = Array.get(0).get("telephone");
                        global.ELockerCode = Array.get(0).get("lockerCode");
                        global.ELockerTypeCode = Array.get(0).get("lockerTypeCode");
                        global.ERegistryCode = Array.get(0).get("registryCode");
                        global.ELockerPassword = Array.get(0).get("lockerPassword");
                        global.EzoneID = Array.get(0).get("zoneID");
                        global.ElockerLat = Array.get(0).get("lockerLat");
                        global.ElockerLon = Array.get(0).get("lockerLon");
                        global.swift_layout = 1;
                        Intent intent = new Intent(getApplication(), EditlockerMappingActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(LockerMenuActivity.this, ListEdit_locker.class);
                        startActivity(intent);


                    }

                } catch (Exception ex) {
                    showMessageBox(LockerMenuActivity.this.getResources().getText(R.string.text_error).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_check).toString(), LockerMenuActivity.this.getResources().getText(R.string.text_ok).toString());
                }
            }

            // Placed after the if/else so the bar is hidden on every path, including the network,
            // 406 and parse-error paths.
            progressBarHolder.setVisibility(View.GONE);
        }
    }


    /**
     * Builds a dialog with one button whose listener is supplied by the caller;
     * setCancelable(false) blocks back and outside taps, so the listener is the only way out.
     */
    private void showDialogOKUpdata(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getText(R.string.text_ok), onClickListener);
        builder.setCancelable(false);
        builder.create().show();


    }

    /**
     * Returns true only when all five permissions are granted; one denied permission makes
     * onCreate request the whole set again.
     */
    private boolean checkRunTimePermission() {
        String permissionLocation = Manifest.permission.ACCESS_FINE_LOCATION;
        String permissionCoarseLocation = ACCESS_COARSE_LOCATION;
        String permissionBluetooth = Manifest.permission.BLUETOOTH;
        String permissionBluetoothAdmin = Manifest.permission.BLUETOOTH_ADMIN;
        String Camera = Manifest.permission.CAMERA;
        int permissionCheck = ActivityCompat.checkSelfPermission(this, permissionLocation);
        int permissionCoarseLocationCheck = ActivityCompat.checkSelfPermission(this, permissionCoarseLocation);
        int permissionBluetoothCheck = ActivityCompat.checkSelfPermission(this, permissionBluetooth);
        int permissionBluetoothAdminCheck = ActivityCompat.checkSelfPermission(this, permissionBluetoothAdmin);
        int CameraCheck = ActivityCompat.checkSelfPermission(this, Camera);

        // getPackageManager().PERMISSION_GRANTED is the same static constant as
        // PackageManager.PERMISSION_GRANTED.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCoarseLocationCheck == PackageManager.PERMISSION_GRANTED
                && permissionBluetoothCheck == PackageManager.PERMISSION_GRANTED && permissionBluetoothAdminCheck == PackageManager.PERMISSION_GRANTED
                && CameraCheck == getPackageManager().PERMISSION_GRANTED) {

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key by returning true, goes to MainActivity and finishes; other keys
        // get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Posts the dialog to the UI thread, so both onPostExecute and onCreate can call it. Its
     * single positive button has no listener and only closes the dialog.
     */
    private void showMessageBox(final String title, final String message, final String text) {

        runOnUiThread(new Runnable() {
            public void run() {
                new MaterialDialog.Builder(LockerMenuActivity.this)
                        .title(title)
                        .content(message)
                        .positiveText(text)
                        .show();
            }
        });


    }

}
