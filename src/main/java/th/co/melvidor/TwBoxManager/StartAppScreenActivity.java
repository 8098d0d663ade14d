/*
 * Splash screen that decides where the app starts. onCreate forces Thai, loads the saved telephone
 * and flags from shared preferences and rebuilds the API base URLs. If a telephone is saved it
 * runs GetUserbyTelnum_Sender; otherwise it goes straight to SenderConfirmTelActivity. The task
 * looks the sender up on the server in up to three attempts and stores the parsed result in
 * GData.Sender and global.id. onPostExecute then waits SPLASH_TIMEOUT before opening MainActivity
 * or the telephone screen, or, if no attempt succeeded, shows a check-the-network dialog whose OK
 * button ends the process.
 */
package th.co.melvidor.TwBoxManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JSONModels;
import th.co.melvidor.TwBoxManager.API.ReadJSON;
import th.co.melvidor.TwBoxManager.Models.SenderModel;
import th.co.melvidor.TwBoxManager.Register.SenderConfirmTelActivity;

public class StartAppScreenActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds, 3000 = 3 s, between a successful lookup and leaving the splash
     * screen.
     */
    private int SPLASH_TIMEOUT = 3000;
    private static String TAG = "StartApp";
    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute; it is held on the
     * activity so both can reach it.
     */
    ProgressDialog progressDialog ;
    String sender_TEL = "";

    boolean remember = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_app_screen);
        setLocale("th");

        // A first launch has no saved values, so the telephone reads as "" and both flags as
        // false; the empty telephone takes the else branch below.
        SharedPreferences settings = this.getSharedPreferences(global.PREF_NAME,MODE_PRIVATE);
        sender_TEL = settings.getString(global.KEY_Telephone,""); //telnum
        remember = settings.getBoolean(global.KEY_Remember,false); //remember
        global.Sender_Remember = remember;
        global.Enable_TestMode  = settings.getBoolean(global.KEY_TESTMODE,false);


        // ProductionMode overrides the saved preference, so a stored testMode of true still ends
        // as false here.
        if(global.ProductionMode){
            global.Enable_TestMode  =false;
        }
        // Rebuilt from Base_ServerName on every launch; BASE_TWISTER_URL and BASE_TWISTER_Navyjone
        // are copied only afterwards, so the copies match the rebuilt values.
        global.Base_url_Navyjone = "https://"+global.Base_ServerName+"/twisterApi/api";
        global.Base_url_Twister_API = "https://"+global.Base_ServerName+"/TwisterLocker/api";
        global.Base_url_TwisterSharebox_API = "https://"+global.Base_ServerName+"/TwisterSharebox/api";

        Log.d(TAG,"ProductionMode:"+global.ProductionMode);
        Log.d(TAG,"TestMode:"+global.Enable_TestMode);
        global.BASE_TWISTER_URL = global.Base_url_Twister_API;
        global.BASE_TWISTER_Navyjone = global.Base_url_Navyjone;

        Log.d(TAG,"Base_url_Navyjone url="+global.Base_url_Navyjone);
        Log.d(TAG,"Base_url_Twister_API url="+global.Base_url_Twister_API);
        Log.d(TAG,"Base_url_TwisterSharebox_API url="+global.Base_url_TwisterSharebox_API);

        if(sender_TEL.isEmpty() == false)
        {
            new GetUserbyTelnum_Sender(sender_TEL).execute();
        }
        else
        {

            // Calling finish() before startActivity still lets the new activity start; the splash
            // screen simply leaves the back stack.
            finish();
            Intent intent = new Intent(getApplication(), SenderConfirmTelActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Sets both the JVM default locale and the resources configuration, so later string lookups
     * and locale-aware formatting use Thai.
     */
    void setLocale(String lang){
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration cfg = getBaseContext().getResources().getConfiguration();
        cfg.locale = locale;
        getBaseContext().getResources().updateConfiguration(cfg,getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Every field is read with getString, which throws when a key is missing, so one absent key
     * makes the whole result null; numeric JSON values such as age or point are turned into text.
     */
    public static SenderModel GetUserSenderbyTelnumFromJson(JSONObject jsonObjRs) {
        try {
            SenderModel sender = new SenderModel();
            sender.id = jsonObjRs.getString("id");
            sender.firstName = jsonObjRs.getString("firstName");
            sender.lastName= jsonObjRs.getString("lastName");
            sender.telephone = jsonObjRs.getString("telephone");
            sender.facebookToken = jsonObjRs.getString("facebookToken");
            sender.lineToken = jsonObjRs.getString("lineToken");
            sender.googleToken = jsonObjRs.getString("googleToken");
            sender.username = jsonObjRs.getString("username");
            sender.password = jsonObjRs.getString("password");
            sender.birthday = jsonObjRs.getString("birthday");
            sender.sex = jsonObjRs.getString("sex");
            sender.citizenId = jsonObjRs.getString("citizenId");
            sender.passportId = jsonObjRs.getString("passportId");
            sender.countryId = jsonObjRs.getString("countryId");
            sender.passportIssuePlace = jsonObjRs.getString("passportIssuePlace");
            sender.age = jsonObjRs.getString("age");
            sender.createDate = jsonObjRs.getString("createDate");
            sender.updateDate= jsonObjRs.getString("updateDate");
            sender.statusId = jsonObjRs.getString("statusId");

            sender.authorize = jsonObjRs.getString("authorize");
            sender.statusPublic = jsonObjRs.getString("statusPublic");
            sender.point = jsonObjRs.getString("point");
            sender.remoteNotificationId = jsonObjRs.getString("remoteNotificationId");
            sender.uniqueId = jsonObjRs.getString("uniqueId");
            sender.image = jsonObjRs.getString("image");
            sender.coinAmount = jsonObjRs.getString("coinAmount");

            sender.languageId= jsonObjRs.getString("languageId");
            Log.d("GetSenderData","GetOK");
            return sender;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void showDialogOK(String text, DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(getResources().getText(R.string.ok).toString(),listener)
        .create()
        .show();
    }

    /**
     * doInBackground runs off the main thread and onPostExecute runs on it only after
     * doInBackground returns, so the connectServer and statusCode values set in the background are
     * final when read there.
     */
    public class GetUserbyTelnum_Sender extends AsyncTask<String,Void,String>
    {
        String TAG = "GetSenderData";
        String telNum = "";
        boolean connectServer = false;
        String result = "";
        int statusCode = 0;
        JSONModels Rt_M = new JSONModels();

        public GetUserbyTelnum_Sender(String telNum) {
            this.telNum = telNum;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(StartAppScreenActivity.this);
            // Cancelable, so the user can dismiss the spinner, but the lookup keeps running and
            // onPostExecute still calls dismiss.
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getResources().getText(R.string.wait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The telephone is appended to the query string exactly as it was saved.
            String url = global.Base_url_Twister_API+"/CustomerUser/GetPublicUserbyTelnum?Telnum=";
            url = url+telNum;
            Log.d(TAG,"url="+url);
            String strResult ="";
            // Up to three tries: a 200 ends the loop, while any other status or an exception falls
            // through to a one-second pause. Three bad statuses therefore take three requests and
            // about 3 s of sleep, leaving connectServer false.
            for(int i = 0; i < 3; i++)
            {
                Rt_M = new ReadJSON().getHttpsGet_JSONArray(url,new JSONArray(),"");
                strResult = Rt_M.responseBody;
                statusCode = Rt_M.statusCode;
                result = String.valueOf(strResult);

                try{
                    Log.d(TAG,"statusCode="+String.valueOf(Rt_M.statusCode));
                    if(statusCode == 200)
                    {
                        // If parsing fails, GetUserSenderbyTelnumFromJson returns null and reading
                        // its id throws; the catch below logs that and the attempt is retried like
                        // a bad status.
                        JSONObject jsonObjRs = new JSONObject(strResult);
                        GData.Sender = GetUserSenderbyTelnumFromJson(jsonObjRs);
                        global.id = GData.Sender.id;
                        Log.d(TAG,"id:"+GData.Sender.id);
                        Log.d(TAG,"telephone:"+GData.Sender.telephone);
                        Log.d(TAG,"authorize:"+GData.Sender.authorize);
                        Log.d(TAG,"statusPublic:"+GData.Sender.statusPublic);
                        if(strResult != "")
                        {
                            connectServer = true;

                            //authorize : Registry
                            //statusPublic: 1
                            if(GData.Sender.authorize.equals("Registry") && GData.Sender.statusPublic.equals("1"))
                            {
                                // User_Active is only set to true here; any other authorize or
                                // statusPublic value leaves its previous value, which starts as
                                // true in global.
                                global.User_Active = true;

                            }
                        }
                        // break skips the pause, so a successful first try returns at once.
                        break;
                    }
                    // Reached only for a non-200 status, marking this attempt as failed before the
                    // pause.
                    connectServer = false;
                }catch (Exception e)
                {
                    Log.d(TAG,"ex1="+e.getMessage());
                }

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Returns the last response body; onPostExecute ignores it and decides from
            // connectServer instead.
            return strResult;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            progressDialog.dismiss();

            if(connectServer)
            {
                // The Handler is created here on the main thread, so the redirect runs there after
                // SPLASH_TIMEOUT ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"id:"+GData.Sender.id);
                        // An empty id from the server counts as no account, so the user goes to
                        // SenderConfirmTelActivity instead of MainActivity.
                        if(!GData.Sender.id.equals("")){
                            Log.d(TAG,"go:MainActivity");
                            Intent intent = new Intent(getApplication(), MainActivity.class);
                            startActivity(intent);
                            finish();
                        }else {
                            Log.d(TAG,"go:SenderConfirmTelActivity");
                            Intent intent = new Intent(getApplication(), SenderConfirmTelActivity.class);
                            startActivity(intent);
                            finish();
                        }

                    }
                },SPLASH_TIMEOUT);

            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(StartAppScreenActivity.this);
                builder.setMessage(getResources().getText(R.string.text_checkNetwork).toString())
                .setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Sends the task to the back, kills the process and exits, so the app
                        // closes entirely instead of returning to this screen.
                        moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on the splash screen.
    }
}
