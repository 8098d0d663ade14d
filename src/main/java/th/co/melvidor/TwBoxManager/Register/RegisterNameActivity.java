/*
 * Collects a sender's first name, last name and email, prefilled from GData.Sender, and registers
 * them once the terms checkbox is ticked. The register click validates the fields, then Register
 * posts them with global.Sender_Telnum and a device id, and a "200" reply chains into Update_user.
 * Update_user fetches the stored profile by telephone, saves it to SharedPreferences and globals,
 * and opens StartAppScreenActivity. A "406" reply prompts an app store update, and other replies
 * show error boxes. Tapping the title shows the privacy page in a WebView dialog, and the back key
 * returns to SenderConfirmTelActivity.
 */
package th.co.melvidor.TwBoxManager.Register;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.Models.SenderModel;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.StartAppScreenActivity;
import th.co.melvidor.TwBoxManager.global;

public class RegisterNameActivity extends AppCompatActivity {

    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;
    /**
     * Made visible while Register runs and hidden in its onPostExecute.
     */
    ProgressBar progressBarHolder;

    TextView firstNameTextView;
    TextView lastNameTextView;
    TextView regEmail;
    TextView title;

    Button registerButton;

    CheckBox checkBox;

    String deviceUniqueIdentifier = null;

    private String mobileNumber;

    private String phoneId;
    private static final String TAG = "debugX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_name);

        // Portrait mode (Fix screen rotation)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressBarHolder = findViewById(R.id.ProgressBar);

        //Terms & Conditions
        title = findViewById(R.id.title);
        // Each tap builds a new dialog from a layout inflated without a parent, and its close icon
        // dismisses it.
        title.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterNameActivity.this);
                View mview = getLayoutInflater().inflate(R.layout.alertdialog_register, null);
                builder.setView(mview);

                WebView webView = mview.findViewById(R.id.web);
                ImageView close = mview.findViewById(R.id.close);
                // Created before the close listener is set, and final, so the listener can capture
                // and dismiss it.
                final AlertDialog dialog = builder.create();
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                webView.getSettings().setJavaScriptEnabled(true);
                // Load errors show their description as a toast. The API 23+ overload forwards to
                // the older one, so both paths give the same toast.
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Toast.makeText(getApplication(), description, Toast.LENGTH_SHORT).show();
                    }
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                        // Redirect to deprecated method, so you can use it in all SDK versions
                        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                    }
                });
                webView.loadUrl("https://docs-portal.example/appdoc/privacy_policy");
                dialog.show();

            }
        });

        //Check box
        checkBox = findViewById(R.id.termsconditions_checkbox);

        // Set text to TextView
        firstNameTextView = findViewById(R.id.regFirstName);
        lastNameTextView = findViewById(R.id.regLastName);
        regEmail = findViewById(R.id.regEmail);

        // GData.Sender must be non-null when this screen opens, since its fields are read here.
        firstNameTextView.setText(GData.Sender.firstName);
        lastNameTextView.setText(GData.Sender.lastName);
        regEmail.setText(GData.Sender.email);


        //Button Register Name
        registerButton = findViewById(R.id.regButton);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order (terms, first name, last name, email), and only the first
                // failing one gets an error per click.
                if (checkBox.isChecked() == true) { //Term & Condition is read

                    if (!firstNameTextView.getText().toString().isEmpty()) {

                        if (!lastNameTextView.getText().toString().isEmpty()) {

                            if (!regEmail.getText().toString().isEmpty()) {

                                handleRegisterUserProfile();

                            } else {
                                regEmail.setError(getResources().getText(R.string.regis_email));
                            }

                        } else {
                            lastNameTextView.setError(getResources().getText(R.string.regis_lname));
                        }

                    } else { //พิมพื Error ลง EditText
                        firstNameTextView.setError(getResources().getText(R.string.regis_fname));
                    }
                }else { // Term & Conditions not Read
                    showMessageBox(getResources().getText(R.string.text_alert_title).toString()
                            ,getResources().getText(R.string.text_termsconditions).toString()
                            ,getResources().getText(R.string.text_ok).toString());
                }
            }
        });
    }


    /**
     * Posts the entered profile, and a "200" reply starts Update_user.
     */
    private class Register extends AsyncTask<String, Void, String> {

        private static final String TAG2 = "Register";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String url = global.BASE_TWISTER_Navyjone + "/CustomerUser/CreateOrUpdate";
            Log.d(TAG, "url1 = " + url);

            JsonBody Body = new JsonBody();
            JSONObject jobRegis = new JSONObject();
            String data = "";
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String currentDateandTime = df.format(new Date());

            try {
                // The device's ANDROID_ID is read once and cached in global.UniqId, so later
                // registrations reuse it.
                if (global.UniqId == null) {
                    global.UniqId = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }

                // The request body has five keys: the three typed fields, the sender phone held
                // globally and the cached device id.
                jobRegis.put("firstName", firstNameTextView.getText().toString());
                jobRegis.put("lastName", lastNameTextView.getText().toString());
                jobRegis.put("email", regEmail.getText().toString());
                jobRegis.put("telephone", global.Sender_Telnum);
                jobRegis.put("uniqueId", global.UniqId);

                // The returned string is compared with "200" in onPostExecute, and any exception
                // here yields "fail" instead.
                data = Body.PostBRegis(url, jobRegis);
                Log.d(TAG, "data1 = " + data);

                return data;
            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try{

                // Only the exact string "200" continues; "fail" or any other reply shows the
                // registration-failed box.
                if(result.equals("200")){
                    new Update_user().execute();
                }else{
                    showMessageBox(getResources().getText(R.string.text_error).toString(),
                            getResources().getText(R.string.regis_fail).toString(),
                            getResources().getText(R.string.text_ok).toString());
                }

            }catch(Exception ex) {
                    ex.printStackTrace();
                    showMessageBox(getResources().getText(R.string.text_error).toString(),
                            ex.getMessage(),
                            getResources().getText(R.string.text_ok).toString());
            }

            outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(200);
            // The progress bar is hidden on every branch, including after an exception.
            progressBarHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after a successful Register with no progress indicator of its own, and turns the
     * fetched profile into saved login state.
     */
    private class Update_user extends AsyncTask<String, Void, String> {

        private static final String TAG3 = "Update_user";

        @Override
        protected String doInBackground(String... strings) {
            JsonBody Body = new JsonBody();
            JSONObject jobUpdate = new JSONObject();
            String data = "";

            try {
                // Uri.encode escapes the phone number, so characters such as + survive in the
                // query string.
                String url2 = global.BASE_TWISTER_Navyjone + "/CustomerUser/GetByTelephone?telephone=" + Uri.encode(global.Sender_Telnum);
                Log.d(TAG, "url2 = " + url2);

                data = Body.Get(url2);
                Log.d(TAG, "data2 = " + data);

                return data;

            } catch (Exception e) {
                return "fail";
            }

        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            JSONObject jsonObject = null;

            try {
                // A body that is not a JSON object, such as "fail", "406" or "[]", leaves
                // jsonObject null and moves on to the later branches.
                jsonObject = new JSONObject(res);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject != null && !res.equals("fail") && !res.equals("[]") && !res.isEmpty() && !res.equals("406")) {
                try {

                    //Add Sender Telnum and ID to Shared preference
                    SharedPreferences preferences = getApplication().getSharedPreferences("SenderPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.putString("id", jsonObject.getString("id"));
                    preferencesEditor.putString("telephone", jsonObject.getString("telephone"));
                    preferencesEditor.putString("firstName", jsonObject.getString("firstName"));
                    preferencesEditor.putString("lastName", jsonObject.getString("lastName"));
                    preferencesEditor.putBoolean("remember", true);
                    preferencesEditor.commit();

                    //Set data to global
                    global.id = jsonObject.getString("id");
                    GData.Sender.telephone = jsonObject.getString("telephone");
                    String fi = jsonObject.getString("firstName");
                    String la = jsonObject.getString("lastName");

                    // getString turns JSON null into "null". For example, firstName "Ann" with
                    // lastName null gives "Ann", and a null firstName leaves global.UserName
                    // unchanged.
                    if (fi.equals("null") == false) {
                        //If last name is null
                        if (la.equals("null") == true) {
                            global.UserName = fi;
                        }else {
                            global.UserName = fi + " " + la;
                        }
                    }


                    Intent intent = new Intent(getBaseContext(), StartAppScreenActivity.class);
                    startActivity(intent);
                    // finish removes this screen, so back from the start screen does not return
                    // here.
                    finish();


                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessageBox(getResources().getText(R.string.text_error).toString(),
                            getResources().getText(R.string.regis_fail).toString(),
                            getResources().getText(R.string.text_ok).toString());
                }

            }else if (res.equals("406")){

                // showDialogOK puts the listener on the negative button, which is why the switch
                // checks BUTTON_NEGATIVE.
                showDialogOK(getResources().getText(R.string.low_version).toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();

                                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object

                                        try {
                                            // Opens the store app first, and if no activity
                                            // handles the market scheme, falls back to the store
                                            // web page.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }

                                        // The screen closes after sending the user to the store.
                                        finish();
                                        break;
                                }
                            }
                        });

            }else if (res.isEmpty()){
                // An empty body counts as a registration failure, not a network problem.
                showMessageBox(getResources().getText(R.string.text_error).toString(),
                        getResources().getText(R.string.regis_fail).toString(),
                        getResources().getText(R.string.text_ok).toString());
            } else {
                // Every other reply, such as "fail", "[]" or text that is not an object, is
                // reported as a network failure.
                showMessageBox(getResources().getText(R.string.network_fail).toString(),
                        getResources().getText(R.string.text_check).toString(),
                        getResources().getText(R.string.text_ok).toString());
            }
        }
    }


    private void handleRegisterUserProfile() {
        new Register().execute();
    }

    /**
     * Not cancelable, so the dialog closes only through its single button.
     */
    private void showDialogOK(String strMess,
                              DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage(strMess)
                .setNegativeButton(getResources().getText(R.string.text_ok), okListener)
                .setCancelable(false).create().show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here without calling super: it opens SenderConfirmTelActivity
        // and finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, SenderConfirmTelActivity.class));
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Posts to the UI thread so it can be called from any thread; the dialog has one button with
     * no action beyond closing.
     */
    private void showMessageBox(final String title, final String content, final String button) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new MaterialDialog.Builder(RegisterNameActivity.this)
                        .title(title)
                        .content(content)
                        .positiveText(button)

                        .show();
            }
        });

    }
}
