/*
 * Shows the stored sender's name, telephone and app version. From here the user can go to
 * registration, open locker history, or switch between Dev and Production modes. Each button and
 * its text label share the same handler: registration goes through GoRegisterProcess, and history
 * first checks global.Telnum, global.Sender_Remember and global.User_Active before running
 * OpenlockerHistory. That task fetches the locker mappings for the stored telephone number on a
 * background thread, fills the shared Array list in onPostExecute, and then picks the next screen
 * from the row count or shows a dialog for the failure results. Switching modes flips
 * global.Enable_TestMode, saves it in the "SenderPreferences" preferences and restarts the app
 * from StartAppScreenActivity in a cleared task.
 */
package th.co.melvidor.TwBoxManager.AccountManage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.LockerActivity.OpenLocker.OpenHistory;
import th.co.melvidor.TwBoxManager.LockerActivity.OpenLocker.OpenlockerHistoryActivity;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.Models.SenderModel;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Register.SenderConfirmTelActivity;
import th.co.melvidor.TwBoxManager.StartAppScreenActivity;
import th.co.melvidor.TwBoxManager.global;

public class AccountActivity extends AppCompatActivity {

    /**
     * Overlay shown while the history request runs. onPreExecute makes it visible, and every
     * result path in onPostExecute sets it back to GONE.
     */
    FrameLayout progressBarHolder;
    AlphaAnimation inAnimation;
    /**
     * A new 200 ms fade from opacity 1 to 0 is built into this field each time the overlay is
     * hidden.
     */
    AlphaAnimation outAnimation;
    ProgressDialog progressDialog;

    /**
     * Rows parsed from the latest history response, one map of string fields per locker mapping.
     * It is cleared at the start of each onPostExecute, so rows from an earlier request never mix
     * with new ones.
     */
    ArrayList<HashMap<String, String>> Array = new ArrayList<>();

    /**
     * Set to the element count of the last parsed mapping array, even when parsing then fails on
     * one of its elements.
     */
    int Size = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        progressBarHolder = findViewById(R.id.progressBarHolder);

        Button btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing first removes this screen from the back stack, so pressing back on
                // MainActivity does not return here.
                finish();
                startActivity(new Intent(getApplication(), MainActivity.class));
            }
        });

        TextView tv_User = findViewById(R.id.tv_User);
        // Reads the global GData.Sender, so it must already be set when this activity is created.
        // A name part that is null shows as the text null through string concatenation.
        tv_User.setText(GData.Sender.firstName + " " + GData.Sender.lastName);

        TextView tv_tel = findViewById(R.id.tv_tel);
        tv_tel.setText(GData.Sender.telephone);

        TextView tv_Version = findViewById(R.id.tv_Version);
        // Production builds show the bare version. Other builds add the current mode, for example
        // "(Dev)" while Enable_TestMode is true and "(Production)" while it is false.
        if (global.ProductionMode) {
            tv_Version.setText(global.app_version);
        }
        else {
            if (global.Enable_TestMode) {
                tv_Version.setText(global.app_version + "(Dev)");
            }
            else {
                tv_Version.setText(global.app_version + "(Production)");
            }
        }

        Button btn_Register = findViewById(R.id.btn_Register);
        btn_Register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoRegisterProcess();
            }
        });

        // The label repeats the button's action, so tapping either the text or the button behaves
        // the same.
        TextView tv_Register = findViewById(R.id.tv_Register);
        tv_Register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoRegisterProcess();
            }
        });

        Button btn_History = findViewById(R.id.btn_History);
        btn_History.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored telephone number, or with a sender that is not remembered, no
                // request is made and the registration prompt opens. A remembered but inactive
                // user gets an explanation instead of the history.
                if (global.Telnum.equals("") || !global.Sender_Remember) {
                    GoRegisterProcess();
                }
                else {
                    if (global.User_Active) {
                        new OpenlockerHistory().execute();
                    }
                    else {
                        show_MessageUserNotActivate();
                    }
                }
            }
        });

        TextView tv_History = findViewById(R.id.tv_History);
        tv_History.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same three-way gate as the history button above: registration prompt, history
                // request, or inactive-user message.
                if (global.Telnum.equals("") || !global.Sender_Remember) {
                    GoRegisterProcess();
                }
                else {
                    if (global.User_Active) {
                        new OpenlockerHistory().execute();
                    }
                    else {
                        show_MessageUserNotActivate();
                    }
                }
            }
        });

        LinearLayout layout_Version = findViewById(R.id.layout_Version);
        layout_Version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In production builds tapping the version does nothing. In other builds it offers
                // to switch to the opposite mode and names that target mode in the prompt.
                if (!global.ProductionMode) {
                    String mode = "";
                    if (global.Enable_TestMode) {
                        mode = "Production";
                    }
                    else {
                        mode = "Dev";
                    }

                    showDialogConfirmOrCancel("ต้องการเปลี่ยนโหมดการใช้งานให้เป็น" + mode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // One listener handles both dialog buttons, and which tells them
                            // apart. Only the positive button changes the mode.
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Flips the mode in memory before saving, so the saved value
                                    // below is always the new one.
                                    if (global.Enable_TestMode) {
                                        global.Enable_TestMode = false;
                                    }
                                    else {
                                        global.Enable_TestMode = true;
                                    }
                                    // commit writes synchronously, so the new mode is stored
                                    // before the restart below. Any exception while saving is
                                    // swallowed, and the in-memory toggle still stands for the
                                    // current run.
                                    try {
                                        SharedPreferences.Editor editor = getApplication().getSharedPreferences("SenderPreferences", MODE_PRIVATE).edit();
                                        editor.putBoolean("testMode", global.Enable_TestMode);
                                        editor.commit();
                                    }
                                    catch (Exception ex) {

                                    }

                                    dialog.dismiss();

                                    Intent intent = new Intent(getApplication(), StartAppScreenActivity.class);
                                    // NEW_TASK with CLEAR_TASK removes every activity in the
                                    // current task, so the app starts over from the start screen
                                    // instead of returning to this one.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();

                                    break;
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * super finishes this activity, and MainActivity is then started, matching what btn_back does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(getApplication(), MainActivity.class));
    }

    // Messagebox
    private void showDialogConfirmOrCancel(String message, DialogInterface.OnClickListener listener) {
        // Both buttons get the same listener, so callers must check which against BUTTON_POSITIVE
        // and BUTTON_NEGATIVE.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.confirm), listener)
                .setNegativeButton(getResources().getText(R.string.cancel), listener)
                .create();
        dialog.show();
    }

    private void showDialogOK(String message, DialogInterface.OnClickListener listener) {
        // A null listener is allowed, as the JSON error path uses. The button then just closes the
        // dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.ok).toString(), listener)
                .create();

        dialog.show();
    }

    private void showDialogOKUpdata(String message, DialogInterface.OnClickListener listener) {
        // The single button sits in the negative slot, so its listener must check for
        // BUTTON_NEGATIVE, as the 406 handler does. The dialog is not cancelable, so back presses
        // and outside taps cannot dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(getResources().getText(R.string.text_ok), listener)
                .setCancelable(false)
                .create();

        dialog.show();
    }

    private void showDialogOKCancel(String message, DialogInterface.OnClickListener listener) {
        // Two-button dialog that cannot be cancelled. Both buttons share the listener, which has
        // to tell them apart by which.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getText(R.string.text_ok).toString(), listener)
                .setNegativeButton(getResources().getText(R.string.text_cancel), listener)
                .setCancelable(false)
                .create();

        dialog.show();
    }

    private void showMessageBox(final String title, final String content, final String positiveText){
        // Posting to the UI thread lets this be called from any thread, because dialogs must be
        // built and shown on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MaterialDialog dialog = new MaterialDialog.Builder(AccountActivity.this)
                        .title(title)
                        .content(content)
                        .positiveText(positiveText)
                        .show();
            }
        });
    }

    void show_MessageUserNotActivate() {

        // A "Registry" sender sees the not-activated message only when statusPublic is "2", and
        // any other status shows nothing. Every other authorize value gets the not-registered
        // message.
        if (GData.Sender.authorize.equals("Registry")) {
            if (GData.Sender.statusPublic.equals("2")) {
                showMessageBox(getResources().getText(R.string.text_inform).toString(),
                        getResources().getText(R.string.text_UserNotActivate).toString(),
                        getResources().getText(R.string.text_ok).toString());
            }
        }
        else {
            showMessageBox(getResources().getText(R.string.text_inform).toString(),
                    getResources().getText(R.string.text_NotRegister).toString(),
                    getResources().getText(R.string.text_ok).toString());
        }
    }

    private void GoRegisterProcess() {
        String messageConfirm = "";

        // Uses the same registration test as the history gate, so the prompt text matches the
        // branch that led here.
        if (global.Telnum.equals("") || !global.Sender_Remember) {
            messageConfirm = "ยังไม่ได้ลงทะเบียน กรุณาลงทะเบียน";
        }
        else {
            messageConfirm = "มีการลงทะเบียนแล้ว ต้องการแก้ไขหรือไม่";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);

        builder.setMessage(messageConfirm);

        builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming always opens SenderConfirmTelActivity, both for a first registration
                // and for editing an existing one. This activity stays on the back stack beneath
                // it.
                Intent intent = new Intent(getApplication(), SenderConfirmTelActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getText(R.string.text_cancel).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    // ขอข้อมูล History
    private class OpenlockerHistory extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarHolder.setAnimation(inAnimation);
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Any exception from the request comes back as the string "fail", which onPostExecute
            // treats the same as a network error.
            JsonBody jsonBody = new JsonBody();
            JSONObject PostDataRegister = new JSONObject();
            try {
                return jsonBody.Get(global.BASE_TWISTER_URL + "/LockerUserMapping/GetMappingbyTelnum?Telnum=" + global.Telnum);
            }
            catch (Exception e){
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Array.clear();

            // Three special results are handled first: exactly "406", an empty JSON array "[]",
            // and "fail". Any other string is treated as a mapping array.
            if (result.equals("fail") || result.equals("[]") || result.equals("406")) {
                if (result.equals("406")) {
                    outAnimation = new AlphaAnimation(1f, 0f);
                    outAnimation.setDuration(200);
                    progressBarHolder.setAnimation(outAnimation);
                    progressBarHolder.setVisibility(View.GONE);

                    // A "406" result shows the low_version message in a dialog that cannot be
                    // cancelled, and its only button leads to the store page for this app.
                    showDialogOKUpdata(getResources().getText(R.string.low_version).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                dialog.dismiss();

                                String packageName = getPackageName();

                                Intent intent;
                                // Tries the market: scheme first. If no installed app handles it,
                                // ActivityNotFoundException falls back to the store's web page for
                                // the same package name.
                                try {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                    startActivity(intent);
                                }

                                // Closes this activity after the store has been launched.
                                finish();
                            }
                        }
                    });
                }
                else if (result.equals("[]")) {
                    // "[]" means no mappings exist for this number. A plain message is shown, and
                    // this activity stays open.
                    outAnimation = new AlphaAnimation(1f, 0f);
                    outAnimation.setDuration(200);
                    progressBarHolder.setAnimation(outAnimation);
                    progressBarHolder.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);

                    builder.setMessage(getResources().getText(R.string.text_edit2).toString());

                    builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else {
                    // Reached only for "fail", so a request exception shows the network-check
                    // message.
                    outAnimation = new AlphaAnimation(1f, 0f);
                    outAnimation.setDuration(200);
                    progressBarHolder.setAnimation(outAnimation);
                    progressBarHolder.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);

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
            else {
                JSONArray mappinglocker;

                try {
                    // Throws JSONException when the result is not a JSON array, for example an
                    // error body, and the catch below then shows the network message.
                    mappinglocker = new JSONArray(result);
                    // getString throws when a field is missing, so parsing stops at the first bad
                    // element and the network message is shown instead of a partial list.
                    Size = mappinglocker.length();

                    for (int i = 0; i < mappinglocker.length(); i++) {
                        JSONObject mping = mappinglocker.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();

                        // The "" + prefix keeps each value a String. The fifteen fields are copied
                        // under the same key names the server uses.
                        map.put("mappingID", "" + mping.getString("mappingID"));
                        map.put("lockerID", "" + mping.getString("lockerID"));
                        map.put("lockerCode", "" + mping.getString("lockerCode"));
                        map.put("lockerName", "" + mping.getString("lockerName"));
                        map.put("lockerTypeCode", "" + mping.getString("lockerTypeCode"));
                        map.put("registryCode", "" + mping.getString("registryCode"));
                        map.put("lockerPassword", "" + mping.getString("lockerPassword"));
                        map.put("lockerAddress", "" + mping.getString("lockerAddress"));
                        map.put("zoneID", "" + mping.getString("zoneID"));
                        map.put("lockerLat", "" + mping.getString("lockerLat"));
                        map.put("lockerLon", "" + mping.getString("lockerLon"));
                        map.put("userID", "" + mping.getString("userID"));
                        map.put("firstName", "" + mping.getString("firstName"));
                        map.put("lastName", "" + mping.getString("lastName"));
                        map.put("telephone", "" + mping.getString("telephone"));

                        // Rows are added in server order, so Array.get(0) below is the first
                        // mapping returned.
                        Array.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // This path hides the overlay without the fade animation the other paths use.
                    progressBarHolder.setVisibility(View.GONE);
                    showDialogOK(getResources().getText(R.string.text_checkNetwork).toString(), null);
                    return;
                }

                // Exactly one row sets swift_layout to 1 and jumps straight to that locker's
                // history by its lockerCode. Zero or several rows open the list screen.
                if (Array.size() == 1 && Array.size() != 0) {

                    // The flag is set only on this single-row path, and nothing here resets it
                    // before the list screen opens.
                    global.swift_layout = 1;

                    // Swift Layout for history search
                    Intent intent = new Intent(getApplication(), OpenHistory.class);
                    // Passes the single row's lockerCode under the extra key "LockerCode". For
                    // example, a response with one mapping whose lockerCode is L01 opens
                    // OpenHistory with LockerCode=L01.
                    intent.putExtra("LockerCode", Array.get(0).get("lockerCode"));
                    startActivity(intent);
                }
                else if (Array.size() != 1) {
                    // Array is not handed over with the intent, so the list screen gets its data
                    // some other way.
                    startActivity(new Intent(getApplication(), OpenlockerHistoryActivity.class));
                }

                // The overlay is hidden after the next activity has been started, on both the
                // single-row and the list path.
                outAnimation = new AlphaAnimation(1f, 0f);
                outAnimation.setDuration(200);
                progressBarHolder.setAnimation(outAnimation);
                progressBarHolder.setVisibility(View.GONE);
            }
        }
    }

}
