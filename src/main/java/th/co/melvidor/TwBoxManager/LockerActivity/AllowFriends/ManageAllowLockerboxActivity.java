/*
 * Shows one guest access granted on a box and lets the owner revoke it. onCreate fills the owner
 * and guest fields and the header from intent extras. The remove button starts DeleteAccess, which
 * sends an HTTP DELETE for the access ID held in global.AllowAccessID. The reply must be a JSON
 * object whose status is "Success" before the screen returns to AllowLockerboxActivity. A 406
 * reply prompts for an app update, and every other outcome shows a network-failure message. Both
 * back paths also return to AllowLockerboxActivity and finish this screen.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class ManageAllowLockerboxActivity extends AppCompatActivity {
    ProgressBar progressBarHolder;
    private Integer lockerboxnoint;
    private String lockercode ,lockerboxno;
    /**
     * Copied from global.AllowAccessID in onCreate, although the delete URL reads the global
     * directly.
     */
    int AccessID;
    public String AllowBy;
    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_allow_lockerbox);

        progressBarHolder = findViewById(R.id.ProgressBar);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent i = getIntent();
        i.getStringExtra("locker_code");
        String  guest = i.getStringExtra("GuestTelnum");
        String  box_number = i.getStringExtra("box_number");
        String Gname = i.getStringExtra("GuestName");
        String Gsurname = i.getStringExtra("GuestLastName");
        AccessID = global.AllowAccessID;
        final String OName = i.getStringExtra("OwnerName");
        final String OSurname = i.getStringExtra("OwnerLastName");
        AllowBy = i.getStringExtra("AllowBy");

        // The view with id Gname shows the owner's full name, and the view with id Oname shows the
        // guest.
        EditText ownerNameText = findViewById(R.id.Gname);
        ownerNameText.setText(OName + " " + OSurname);

        EditText guestNameText = findViewById(R.id.Oname);
        guestNameText.setText(guest);
        // The guest field shows first and last name when both extras exist, only the first name
        // when the last is missing, and otherwise the guest phone number; for example, Gname "Ann"
        // with no surname shows "Ann".
        if(Gname != null){
            guestNameText.setText(Gname);
            if(Gsurname != null){
                guestNameText.setText(Gname + " " + Gsurname);
            }
        }else {
            guestNameText.setText(guest);
        }
        TextView headerText = findViewById(R.id.managelockerboxH2);
        String old = headerText.getText().toString();
        // Appends the box number extra to the layout's header text.
        headerText.setText(old +" "+box_number);

        Button removeButton = findViewById(R.id.regButton);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a new task at once, with no confirmation step before the
                // delete.
                new DeleteAccess().execute();
            }
        });

        LinearLayout buttonback = findViewById(R.id.buttonback);
        buttonback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launch new activity
                Intent intent = new Intent(ManageAllowLockerboxActivity.this, AllowLockerboxActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so pressing its single button is the only way to leave it,
     * and that press calls okListener.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener){
        new AlertDialog.Builder(ManageAllowLockerboxActivity.this)
                .setMessage(message)
                .setNegativeButton(getResources().getText(R.string.text_ok), okListener)
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back key as handled after the box list is started.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent i = new Intent(ManageAllowLockerboxActivity.this, AllowLockerboxActivity.class);
            startActivity(i);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the UI thread, so the task's callbacks or any other thread can call it.
     */
    private void showMessageBox(final String header, final String message, final String ok){
        runOnUiThread(new Runnable() {
            public void run() {
                new MaterialDialog.Builder(ManageAllowLockerboxActivity.this)
                        .title(header)
                        .content(message)
                        .positiveText(ok)
                        .show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(ManageAllowLockerboxActivity.this, AllowLockerboxActivity.class);
        startActivity(i);
        finish();
    }


    /**
     * onPreExecute shows the spinner, doInBackground sends the delete request, and onPostExecute
     * hides the spinner and reads the reply.
     */
    private class DeleteAccess extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            JsonBody js = new JsonBody();

            JSONObject obj = new JSONObject();

            try {

                String name_function = "/LockerAccess/";
                // The access ID is appended to the path; for example, ID 57 gives the base URL
                // plus "/LockerAccess/57".
                String URL_BASE = global.BASE_TWISTER_URL+name_function + global.AllowAccessID ;

                // Delete's string result goes straight to onPostExecute.
                return js.Delete(URL_BASE);
            }catch (Exception e){
                // Any exception during the request becomes the "fail" marker.
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            progressBarHolder.setVisibility(View.GONE);
            // "fail", "[]" and "406" are filtered out first, so only other replies reach JSON
            // parsing.
            if (!results.equals("fail") && !results.equals("[]") && !results.equals("406")) {
                try {
                    // The reply must be a JSON object with a "status" field; non-JSON text or a
                    // missing field throws JSONException, which is handled below.
                    JSONObject response = new JSONObject(results);

                    String status = response.getString("status");
                    // The match is exact and case-sensitive, so any other status value shows the
                    // failure message.
                    if (status.equals("Success")) {
                        // launch new activity
                        Intent intent = new Intent(getApplication(), AllowLockerboxActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        showMessageBox(getResources().getText(R.string.network_fail).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessageBox(getResources().getText(R.string.network_fail).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
                }
            } else if(results.equals("406")){
                // A 406 reply shows the low_version message and offers the store page.
                showDialogOK(getResources().getText(R.string.low_version).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                        try {
                                            // Opens the store app, falling back to the web store
                                            // page when no activity can handle the app link, then
                                            // finishes this screen.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }finish();
                                        break;
                                }
                            }
                        });
            } else {
                // error
                showMessageBox(getResources().getText(R.string.network_fail).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
            }
        }
    }

}
