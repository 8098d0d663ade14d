/*
 * Lets the owner give a guest, identified by phone number, access to one locker box. onCreate
 * builds the header from the shared locker name and the "box_number" extra. The confirm button
 * starts an Allow task only when the phone field has text. Allow posts a JSON access record to the
 * LockerAccess endpoint off the UI thread, then routes on the reply: success and a 406 "update the
 * app" prompt are separate branches, and anything else shows an error. Success, the back button
 * and the hardware back key all start AllowLockerboxActivity and finish this screen.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Utils.Utils;
import th.co.melvidor.TwBoxManager.global;

public class AllowfriendLockerActivity extends AppCompatActivity{
    EditText AllowTelEditText;
    ProgressBar progressBarHolder;
    /**
     * guest_telnumbe is filled inside the task from the phone field, just before the request body
     * is built.
     */
    String locker_code,box_number,guest_telnumbe;
    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;
    private static final String TAG = "debugasdsa";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allowfriend_locker);

        progressBarHolder = findViewById(R.id.ProgressBar);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        TextView headerText = findViewById(R.id.allowtextviewH);
        // The locker code comes from shared global state rather than the intent, so
        // global.Allowlockercode must be set before this screen opens.
        locker_code = global.Allowlockercode;
        Intent i = getIntent();
        box_number = i.getStringExtra("box_number");
        String old = headerText.getText().toString();
        // Appends the locker name, a label string and the box number to the layout's own header
        // text; with layout text "Allow", name "A", label "box" and number "3" the header reads
        // "Allow A box 3".
        headerText.setText(old +" "+global.AllowlockerName+" "+getResources().getText(R.string.text_managelockerboxH)+" "+box_number);

        AllowTelEditText = findViewById(R.id.AllowTelEditText);

        Button regButton = findViewById(R.id.confirmAllowButton);
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; any other text, spaces included, is sent as
                // typed.
                if(AllowTelEditText.getText().toString().isEmpty() == false) {
                    // A new task instance is made for each click because an AsyncTask can run only
                    // once.
                    new Allow().execute();
                }
                else {
                    showMessageBox(getResources().getText(R.string.text_error).toString(), getResources().getText(R.string.text_boxto).toString(), getResources().getText(R.string.text_ok).toString());
                }
            }
        });

        Button buttonback = findViewById(R.id.buttonback);
        buttonback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launch new activity
                Intent intent = new Intent(AllowfriendLockerActivity.this, AllowLockerboxActivity.class);
                startActivity(intent);
                finish();
            }
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(AllowfriendLockerActivity.this, AllowLockerboxActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back key as handled here, after this screen has been swapped
        // for the box list.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent i = new Intent(AllowfriendLockerActivity.this, AllowLockerboxActivity.class);
            startActivity(i);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts to the UI thread so it can be called from any thread; the dialog has one button that
     * just closes it.
     */
    private void showMessageBox(final String header, final String message, final String ok){
        runOnUiThread(new Runnable() {
            public void run() {
                new MaterialDialog.Builder(AllowfriendLockerActivity.this)
                        .title(header)
                        .content(message)
                        .positiveText(ok)
                        .show();
            }
        });
    }

    /**
     * onPreExecute shows the spinner, doInBackground builds and sends the request, and
     * onPostExecute hides the spinner and chooses what to show. The task uses no execute
     * arguments.
     */
    private class Allow extends AsyncTask<String, Void, String> {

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
                // One instant, cur_date, feeds both validDate and createdDate, so the two always
                // match.
                Calendar c = Calendar.getInstance();
                Date cur_date = c.getTime();

                // access expires 24 days after creation
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(c.getTime());
                // Calendar.add rolls over month and year ends; for example, a start date of 20
                // January gives 13 February.
                calendar.add(Calendar.DATE, 24);
                Date exp_date = calendar.getTime();

                guest_telnumbe = AllowTelEditText.getText().toString();

                String name_function = "/LockerAccess";
                String URL_BASE = global.BASE_TWISTER_URL+name_function;

                obj.put("lockerCode", locker_code);
                obj.put("boxID", box_number);
                obj.put("guestTelnum", guest_telnumbe);
                // The timestamps carry no zone offset, so they are the device's local time.
                obj.put("validDate", Utils.GetStringDateTimeWithFormat(cur_date, "yyyy-MM-dd'T'HH:mm:ss"));
                obj.put("expireDate", Utils.GetStringDateTimeWithFormat(exp_date, "yyyy-MM-dd'T'HH:mm:ss"));
                // The status is sent as the fixed value "R".
                obj.put("status", "R");
                obj.put("createdBy", global.Telnum);
                obj.put("createdDate", Utils.GetStringDateTimeWithFormat(cur_date, "yyyy-MM-dd'T'HH:mm:ss"));

                // The string that PostBody returns goes unchanged to onPostExecute.
                return js.PostBody(URL_BASE, obj);
            }catch (Exception e){
                // Any exception, from building the JSON or from the post, becomes the "fail"
                // marker.
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            progressBarHolder.setVisibility(View.GONE);
            // Any reply other than "fail", "[]" or "406" counts as success, and the body is not
            // parsed.
            if (!results.equals("fail") && !results.equals("[]") && !results.equals("406")) {
                try {
                    // launch new activity
                    Intent intent = new Intent(getApplication(), AllowLockerboxActivity.class);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    showMessageBox(getResources().getText(R.string.text_error).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
                }
            } else if(results.equals("406")){
                // A 406 reply shows the low_version message in a dialog that the user must answer.
                showDialogOK(getResources().getText(R.string.low_version).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    // showDialogOK wires its only button as the negative button,
                                    // which is why only BUTTON_NEGATIVE is handled.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                        try {
                                            // Tries the store app first and falls back to the web
                                            // store page when no activity can open the app link;
                                            // this screen finishes either way.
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

    /**
     * Because the dialog cannot be cancelled, the user has to press the button, and that press is
     * the only way okListener runs.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener){
        new AlertDialog.Builder(AllowfriendLockerActivity.this)
                .setMessage(message)
                .setNegativeButton(getResources().getText(R.string.text_ok), okListener)
                .setCancelable(false)
                .create()
                .show();
    }
}
