/*
 * Lets a user finish adding a locker: it shows the locker's name, address and point from the
 * global state, lets the user pick a point on a map screen, and on save sends one of two network
 * requests from a background task. The save handler chooses the request: a lockerTypeCode of "P"
 * posts a user-to-card mapping built from the comma-separated barcodeText, and any other code PUTs
 * the locker's info, with the address either taken as stored or rebuilt from the five address
 * fields. Address and point travel through global fields: the map screen is opened for result
 * 1000, and on return showAddressAndPoint reads them again. Both tasks show the progress bar while
 * running and turn the reply into a dialog, a toast or a jump to MainActivity, treating "fail",
 * "[]" and "406" as error replies, with 406 leading to a store page. The location-settings
 * callbacks check the device settings and, after the user accepts the prompt, open the map screen.
 */
package th.co.melvidor.TwBoxManager.LockerActivity.AddLocker;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JSONModels;
import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.API.ShareBoxAPI;
import th.co.melvidor.TwBoxManager.DataInfo.LockerDataInfo;
import th.co.melvidor.TwBoxManager.LockerActivity.LockerMapActivity;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Utils.Utils;
import th.co.melvidor.TwBoxManager.global;

public class AddlockerMappingActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>{

    private static final String TAG = "debug";
    /**
     * Comma-separated scan text from the intent; AddLockerByAdmin_LockerUserMapping takes its
     * first part as the locker code and its second as the registry code.
     */
    String barcodeText;

    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;
    ProgressBar progressBarHolder;
    EditText addlockernametxt,addlockeraddresstxt,addlockerstreettxt,addlockercitytxt,addlockercountrytxt,addlockerziptxt;
    /**
     * Picks the save path: "P" runs the mapping task and any other value runs Register.
     */
    String lockerTypeCode;
    LockerDataInfo lockerDataInfos;
    double locker_lat;
    double locker_lon;



    /**
     * Request code for the location-settings prompt, kept apart from the 1000 used for the map
     * screen so onActivityResult can tell the two replies apart.
     */
    int REQUEST_CHECK_SETTINGS = 100;
    ImageView mapchange;
    LinearLayout map_s;
    TextView lblLat,lblLon;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest locationRequest;
    private String qrcodecard;
    private String PhoneNumber;

    LinearLayout checkMapping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addlocker_mapping);

        progressBarHolder = findViewById(R.id.ProgressBar);

        mapchange= findViewById(R.id.mapchange);
        map_s= findViewById(R.id.map);
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        checkMapping= findViewById(R.id.checkMapping);

        //Notification
        Uri    notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Getdata
        Intent intent = getIntent();
        // Used only to extend the header text.
        String qrcodecard = intent.getStringExtra("qrcode_card");
        // Must be present: both save branches call equals on it.
        lockerTypeCode=intent.getStringExtra("lockerTypeCode");
        barcodeText=intent.getStringExtra("barcodeText");

        //Backbtn
        LinearLayout backbtn= findViewById(R.id.buttonback);
        backbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView Head= findViewById(R.id.AddlockerH);
        Head.setText(Head.getText()+"   "+qrcodecard);
        addlockernametxt= findViewById(R.id.addlockernameEditText);
        addlockeraddresstxt= findViewById(R.id.addlockeraddressEditText);// Address
        addlockerstreettxt= findViewById(R.id.addlockerstreetEditText);
        addlockercitytxt= findViewById(R.id.addlockercityEditText);
        addlockercountrytxt= findViewById(R.id.addlockercountryEditText);
        addlockerziptxt= findViewById(R.id.addlockerzipEditText);
        // The name field starts with the global locker code and is sent as LockerName or
        // lockerName by the tasks.
        addlockernametxt.setText(""+global.Lockercode);
        lblLat= findViewById(R.id.lblLat);
        lblLon= findViewById(R.id.lblLon);
        // Fills the address fields and labels from the global state as it stands when the screen
        // opens.
        showAddressAndPoint();



        //MapGoogleMap
        Button selctmap= findViewById(R.id.addlocationbtn);
        selctmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddlockerMappingActivity.this, LockerMapActivity.class);
                // Request code 1000 is matched in onActivityResult, which refreshes the fields
                // once the map screen returns RESULT_OK.
                startActivityForResult(intent,1000);
            }
        });

        // The address fields are display-only. Their text comes only from the split of
        // global.lockerAddress in showAddressAndPoint().
        addlockeraddresstxt.setFocusable(false);
        addlockerstreettxt.setFocusable(false);
        addlockercitytxt.setFocusable(false);
        addlockercountrytxt.setFocusable(false);
        addlockerziptxt.setFocusable(false);


        //Save
        Button btregadmin= findViewById(R.id.regButton);
        btregadmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A stored global address skips every field check below. Register(2) then sends
                // global.lockerAddress unchanged, while the mapping task sends no address at all.
                if (global.lockerAddress!=null&&!global.lockerAddress.isEmpty()&&!global.lockerAddress.equals("")) {

                    if(lockerTypeCode.equals("P")) {
                        new AddLockerByAdmin_LockerUserMapping(barcodeText).execute();

                    }
                    else{
                        new Register(2).execute();

                    }


                } else {

                    // Each of the five text fields must be non-empty and free of commas.
                    // Register(1) joins the five address parts with commas and showAddressAndPoint
                    // splits on commas, so a street such as "Main, West" would turn five parts
                    // into six and shift the city, country and zip by one place.
                    if(addlockernametxt.getText().toString().isEmpty()
                            ||addlockernametxt.getText().toString().contains(",")){
                        addlockernametxt.setError(getResources().getText(R.string.text_null));
                        return;
                    }
                    else if(addlockeraddresstxt.getText().toString().isEmpty()
                            ||addlockeraddresstxt.getText().toString().contains(",")){
                        addlockeraddresstxt.setError(getResources().getText(R.string.text_null));
                        return;
                    }
                    else if(addlockerstreettxt.getText().toString().isEmpty()
                            ||addlockerstreettxt.getText().toString().contains(",")){
                        addlockerstreettxt.setError(getResources().getText(R.string.text_null));
                        return;
                    }
                    else if(addlockercitytxt.getText().toString().isEmpty()
                            ||addlockercitytxt.getText().toString().contains(",")){
                        addlockercitytxt.setError(getResources().getText(R.string.text_null));
                        return;
                    }
                    else if(addlockercountrytxt.getText().toString().isEmpty()
                            ||addlockercountrytxt.getText().toString().contains(",")){
                        addlockercountrytxt.setError(getResources().getText(R.string.text_null));
                        return;
                    }
                    else if(addlockerziptxt.getText().toString().isEmpty()
                            ||addlockerziptxt.getText().toString().contains(",")){
                        addlockerziptxt.setError(getResources().getText(R.string.text_null));
                        return;
                    } else if (lblLat.getText().toString().isEmpty()) {
                        showMessageBox(getResources().getText(R.string.text_error).toString(), getResources().getText(R.string.map_locker).toString(), getResources().getText(R.string.text_ok).toString());


                    } else if (lblLon.getText().toString().isEmpty()) {
                        showMessageBox(getResources().getText(R.string.text_error).toString(), getResources().getText(R.string.map_locker).toString(), getResources().getText(R.string.text_ok).toString());

                    } else {

                        if(lockerTypeCode.equals("P")) {
                            new AddLockerByAdmin_LockerUserMapping(barcodeText).execute();

                        }
                        else{
                            // Type 1 builds the address from the five fields instead of using the
                            // global address.
                            new Register(1).execute();

                        }




                    }
                }


            }
        });
        //Backbtn
        LinearLayout backbutton= findViewById(R.id.buttonback);
        backbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });






    }

    /**
     * Sends the locker's info as a PUT to the locker-info endpoint for global.LockerID and handles
     * the reply on the UI thread. type_add is 1 to build the address from the five fields, and any
     * other value uses global.lockerAddress.
     */
    private class Register extends AsyncTask<String, Void, String>
    {
        int type_add;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar stays visible until onPostExecute hides it, whatever the reply.
            progressBarHolder.setVisibility(View.VISIBLE);


        }

        public Register(int type_add) {
            this.type_add=type_add;

        }

        @Override
        protected String doInBackground(String... parms) {
            JsonBody jsonP = new JsonBody();

            JSONObject json = new JSONObject();
            try{




                String Address="";
                if(type_add==1)
                {
                    // Joined in the order address, street, city, country, zip, the same order
                    // showAddressAndPoint reads back by index 0 to 4.
                    Address=addlockeraddresstxt.getText()+","+addlockerstreettxt.getText()+","+addlockercitytxt.getText()+","+addlockercountrytxt.getText()+","+addlockerziptxt.getText();
                }
                else {
                    Address=global.lockerAddress;


                }

                // The locker id is part of the path and is also sent in the body as lockerID.
                String url = global.Base_url_Twister_API+"/Lockerinfo/"+global.LockerID ;

                json.put("lockerID", global.LockerID);
                json.put("lockerCode", global.Lockercode);
                json.put("LockerName", addlockernametxt.getText().toString());
                // Every value except the name and the address comes from the global state set by
                // other screens.
                json.put("userID", global.id);

                json.put("lockerTypeCode", global.lockertypecode);
                json.put("registryCode", global.registercode);
                json.put("lockerPassword", global.lockerpassword);
                json.put("lockerAddress", Address);
                json.put("zoneId", global.zoneID);
                json.put("lockerLat", global.lat);
                json.put("lockerLon", global.lnt);
                json.put("lockerActive", global.lockerActive);
                json.put("updatedBy", global.Telnum);

                Log.d("faslmf","url="+url);
                Log.d("faslmf",global.id+"//"+global.Telnum);
                // The locker password is left out of the log
                JSONObject logged = new JSONObject(json.toString());
                logged.remove("lockerPassword");
                Log.d("faslmf","Send="+logged);
                // The string from Put goes to onPostExecute; any exception while building or
                // sending yields "fail" instead.
                return jsonP.Put(url, json);
            }catch (Exception e){

                return "fail";
            }




        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);

            Log.d("faslmf", "data="+data);



            outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(200);

            progressBarHolder.setVisibility(View.GONE);


            // These three strings mark errors: "fail" from an exception, "[]" as an empty reply,
            // and "406" as a status code. Any other reply is parsed as a JSON object with a
            // "status" field.
            if (data.equals("fail")||data.equals("[]")||data.equals("406"))
            {
                if(data.equals("406"))
                {
                    showDialogOK(getResources().getText(R.string.low_version).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // showDialogOK puts its OK label on the negative button, so this is
                            // the button the user presses.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                dialog.dismiss();
                                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    // Tries the store app's market URI first and falls back to the
                                    // web store page when no app handles it. In both cases the
                                    // screen then closes.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                finish();
                            }

                        }
                    });
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddlockerMappingActivity.this);
                    builder.setMessage(getResources().getText(R.string.text_checkNetwork).toString());

                    builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Closes this screen and returns to MainActivity after the user
                            // confirms the network message.
                            finish();
                            startActivity(new Intent(getApplication(), MainActivity.class));

                        }
                    });

                    builder.show();
                }

            }

            else
            {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    String stscode = jsonObject.getString("status");



                    // Only "Success" gives feedback and leaves the screen. Any other status leaves
                    // the screen as it is, and a reply that is not valid JSON is only printed.
                    if (stscode.equals("Success"))
                    {
                        Toast.makeText(getApplication(),getResources().getText(R.string.text_AddlockerSuccess).toString(),Toast.LENGTH_LONG).show();

                        startActivity(new Intent(getApplication(), MainActivity.class));
                        finish();
                    }
                    else
                    {

                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Shows a message the user cannot dismiss by tapping outside or pressing back; the one OK
     * button is the negative button, and the listener decides what follows. Used for the version
     * message of the mapping task.
     */
    private void showDialogOKUpdata(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(getResources().getText(R.string.text_ok), okListener)
                .setCancelable(false)
                .create()
                .show();
    }


    /**
     * Same dialog as showDialogOKUpdata, used by Register for its version message.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(getResources().getText(R.string.text_ok), okListener)
                .setCancelable(false)
                .create()
                .show();
    }

    //Back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen, and the event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts the dialog through runOnUiThread, so callers need not be on the UI thread. The dialog
     * only shows the text and closes on its button.
     */
    private void showMessageBox(final String title, final String message, final String positiveButton) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(AddlockerMappingActivity.this)
                        .title(title)
                        .content(message)
                        .positiveText(positiveButton)
                        .show();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for settings that satisfy locationRequest; setAlwaysShow(true) asks for the prompt
        // to be shown whenever a change is needed. The reply arrives in onResult, since this
        // activity is the callback.
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(this);

    }

    @Override
    public void onResult(@NonNull LocationSettingsResult result) {
        final Status status = result.getStatus();
        int statusCode = status.getStatusCode();
        switch (statusCode) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can initialize location
                // requests here.

                break;
            // The resolution reply comes back to onActivityResult with REQUEST_CHECK_SETTINGS,
            // where RESULT_OK opens the map screen.
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    status.startResolutionForResult(
                            this,
                            REQUEST_CHECK_SETTINGS);

                } catch (IntentSender.SendIntentException e) {
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way
                // to fix the settings so we won't show the dialog.
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /** Shows global.lockerAddress in the address fields and global.lat/global.lnt in the labels. */
    private void showAddressAndPoint() {
        try {
            String[] data=global.lockerAddress.split(",");
            addlockeraddresstxt.setText(""+data[0]);
            addlockerstreettxt.setText(""+data[1]);
            addlockercitytxt.setText(""+data[2]);
            addlockercountrytxt.setText(""+data[3]);
            addlockerziptxt.setText(""+data[4]);
        }
        catch (Exception ex)
        {

        }
        lblLat.setText(""+global.lat);
        lblLon.setText(""+global.lnt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // Make sure the request was successful
            if (resultCode == this.RESULT_OK) {
                // Opened with startActivity rather than for a result, so its return does not reach
                // the 1000 branch below.
                Intent intent = new Intent(this, LockerMapActivity.class);

                startActivity(intent);

            } else {
            }
        }
        else if (requestCode == 1000 && resultCode == RESULT_OK) {
            // Back from the map with a confirmed point: the screen shows the picked point and
            // address (global.lat, global.lnt, global.lockerAddress). global.back is reset to 0
            // unless it was 1.
            if (global.back != 1) {
                showAddressAndPoint();
                global.back = 0;
            }
        }
    }


    /**
     * Links the card from the scan to the user's phone number by a POST to the share-box mapping
     * endpoint, then turns the reply's status into a message.
     */
    private class AddLockerByAdmin_LockerUserMapping extends AsyncTask<String, Void, String> {

        String barcodeText;
        String lockerCode;
        String[] strArray;
        String registryCode="";
        String TAG="AddLockerByAdmin";

        /**
         * barcodeText must be non-null and hold at least one comma, or the constructor throws
         * inside the save click handler. For "LK01,REG9", lockerCode is "LK01" and registryCode is
         * "REG9"; only registryCode is sent, as cardCode.
         */
        public AddLockerByAdmin_LockerUserMapping(String barcodeText) {
            this.barcodeText=barcodeText;
            strArray=this.barcodeText.split(",");
            lockerCode=strArray[0];
            registryCode=strArray[1];
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarHolder.setVisibility(View.VISIBLE);

        }
        @Override
        protected String doInBackground(String... parms) {
            JSONObject json = new JSONObject();
            try {
                Calendar cal = Calendar.getInstance();
                Date today = cal.getTime();

                String Url = global.Base_url_TwisterSharebox_API+"/LockerUserMapping";
                json.put("cardCode", registryCode);
                json.put("telNo", global.Telnum);
                json.put("lockerName", addlockernametxt.getText().toString());
                json.put("userActive", "Y");
                json.put("createdBy", "telephone");
                json.put("createdDate", Utils.GetDateTimeNow());

                JSONModels models = new ShareBoxAPI().Call_Https_Post(Url, json);
                Log.d(TAG, "statusCode="+models.statusCode+" responseBody"+models.responseBody);
                // Only status 200 returns the body. Any other status returns its number as text,
                // so a 406 becomes the "406" that onPostExecute checks for.
                if(models.statusCode==200)
                {
                    return models.responseBody;
                }
                else {
                    return String.valueOf(models.statusCode);
                }

            }catch (Exception e){
                // Any exception, from building the JSON or from the call, becomes "fail".
                return "fail";
            }
        }
        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            Log.d(TAG, "result="+data);
            // "fail" and "[]" show the network message while the screen stays open; "406" shows
            // the version dialog, which closes the screen after opening the store.
            if (data.equals("fail")||data.equals("[]")||data.equals("406"))
            {
                // Register failed
                if(data.equals("406"))
                {
                    showDialogOKUpdata(getResources().getText(R.string.low_version).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                dialog.dismiss();
                                final String appPackageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                finish();
                            }

                        }
                    });
                }
                else {
                    showMessageBox(getResources().getText(R.string.network_fail).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());

                }


            }
            else
            {
                try {
                    // Success moves on to MainActivity; each known error status has its own
                    // message, and any other status shows the general registration failure text.
                    JSONObject jsonObject = new JSONObject(data);

                    String stscode = jsonObject.getString("status");

                    if(stscode.equals("Success"))
                    {
                        Toast.makeText(getApplication(),getResources().getText(R.string.text_AddlockerSuccess).toString(),Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getApplication(), MainActivity.class));
                        finish();
                    }
                    else if(stscode.equals("UserNotRegisterApp"))
                    {
                        //ยังไม่ลงทะเบียนแอพ
                        showMessageBox(getResources().getText(R.string.app_name).toString(), getResources().getText(R.string.UserNotRegisterApp).toString(), getResources().getText(R.string.text_ok).toString());

                    }
                    else if(stscode.equals("CardNotFound"))
                    {
                        //Admin ยังไม่ลงทะเบียนCard
                        showMessageBox(getResources().getText(R.string.app_name).toString(), getResources().getText(R.string.CardNotFound).toString(), getResources().getText(R.string.text_ok).toString());

                    }
                    else if(stscode.equals("AdminNotRegister"))
                    {
                        //ยังไม่ลงทะเบียนเป็น Admin ในระบบ
                        showMessageBox(getResources().getText(R.string.app_name).toString(), getResources().getText(R.string.AdminNotRegister).toString(), getResources().getText(R.string.text_ok).toString());


                    }
                    else
                    {
                        //AdminRegister_Fail
                        showMessageBox(getResources().getText(R.string.app_name).toString(), getResources().getText(R.string.AdminRegister_Fail).toString(), getResources().getText(R.string.text_ok).toString());


                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Hidden here, after every branch, including a reply that is not valid JSON, since
            // that exception is caught above.
            progressBarHolder.setVisibility(View.GONE);


        }
    }






}
