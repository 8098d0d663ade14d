/*
 * Loads the locker mappings for the phone number in global.Telnum, lists them, and opens
 * EditlockerMappingActivity for the row the user taps. onCreate starts GetLockerCheck, whose
 * background step fetches the raw response body and whose onPostExecute, on the UI thread, either
 * shows a dialog or parses the JSON into the Array field and attaches an Adapter. The adapter
 * reads Array directly for its row count and text. A tap copies that row's fields into the global
 * E* statics, which the next screen reads. onPostExecute always runs after onCreate returns, so
 * listView is already set when the adapter is attached.
 */
package th.co.melvidor.TwBoxManager.LockerActivity.EditLocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class ListEdit_locker extends AppCompatActivity {
    /**
     * One map of string fields per locker mapping. It is cleared and refilled on each response and
     * read by Adapter for both row count and row contents.
     */
    ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
    ListView listView;
    Adapter adapter;
    ProgressBar progressBarHolder;
    AlphaAnimation inAnimation, outAnimation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_edit_locker);
        progressBarHolder = findViewById(R.id.ProgressBar);
        // execute() only queues the request; listView, assigned below, is set before onPostExecute
        // can run on the main thread.
        new GetLockerCheck(global.Telnum).execute();
        LinearLayout button = findViewById(R.id.buttonback);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back button closes this screen and starts MainActivity again instead of
                // relying on the back stack.
                finish();
                startActivity(new Intent(getApplication(), MainActivity.class));
            }
        });

        listView = findViewById(R.id.list);
    }


    /**
     * The single button is a negative button labelled text_ok. Because the dialog is not
     * cancelable, the user must press it to dismiss it, and okListener gets BUTTON_NEGATIVE as its
     * which value.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener){
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(getResources().getText(R.string.text_ok), okListener)
                .setCancelable(false)
                .create()
                .show();
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity. The extra finish has no further effect, and
        // MainActivity is then started as a new screen.
        super.onBackPressed();

        finish();
        startActivity(new Intent(getApplication(), MainActivity.class));

    }
    /**
     * The dialog is posted with runOnUiThread, so callers on any thread can use it. Here it is
     * only called from onPostExecute.
     */
    private void showMessageBox(final String title, final String message, final String button) {
        runOnUiThread(new Runnable() {
            public void run() {
                new MaterialDialog.Builder(ListEdit_locker.this).title(title)
                        .content(message)
                        .positiveText(button)
                        .show();
            }
        });
    }


    /**
     * Rows come from the outer Array, not from the array argument. posi gives each position its
     * displayed number.
     */
    class Adapter extends BaseAdapter {
        int[] posi;

        ArrayList<HashMap<String, String>> array;
        Context context;
        public Adapter(ListEdit_locker context, ArrayList<HashMap<String, String>> array){
            this.context = context;
            // posi is built from Array's size at construction with posi[i] = i, so row 0 shows
            // "1", row 1 shows "2", and so on.
            posi = new int[Array.size()];
            this.array = array;
            for(int i =0 ; i <Array.size() ; i++){
                posi[i] = i;
            }

        }

        @Override
        public int getCount() {
            return Array.size();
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
        public View getView(int position, View v, final ViewGroup viewGroup) {

            // A recycled row view is reused as is; only a null v is inflated.
            if(v == null){
                v = ((Activity)context).getLayoutInflater()
                        .inflate(R.layout.listview_selectlocker_r1, viewGroup, false);
            }
            LinearLayout layout = v.findViewById(R.id.layout);
            TextView textViewID = v.findViewById(R.id.noTextViewID);
            TextView tvName = v.findViewById(R.id.nameTextViewID);
            TextView tvDesc = v.findViewById(R.id.infoTextViewID);

            tvName.setText(Array.get(position).get("lockerName"));
            tvDesc.setText(""+Array.get(position).get("lockerAddress"));
            // Shows the 1-based row number. For example, position 2 gives posi[2] + 1 = 3.
            textViewID.setText(""+((posi[position])+1));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies the tapped row into globals before the next screen starts, because
                    // that screen and LockerMapEditActivity read them.
                    global.ELockerAddress =Array.get(position).get("lockerAddress");
                    // lockerLat and lockerLon must be numeric strings, or parseDouble throws
                    // NumberFormatException. The same values are also stored unparsed in
                    // ElockerLat and ElockerLon.
                    global.ELockerLat = Double.parseDouble(Array.get(position).get("lockerLat"));
                    global.ELockerLon = Double.parseDouble(Array.get(position).get("lockerLon"));
                    global.ELockerName = Array.get(position).get("lockerName");
                    global.ELockerID = Array.get(position).get("lockerID");
                    global.EUserTelNum = Array.get(position).get("telephone");
                    global.ELockerCode = Array.get(position).get("lockerCode");
                    global.ELockerTypeCode = Array.get(position).get("lockerTypeCode");
                    global.ERegistryCode = Array.get(position).get("registryCode");
                    global.ELockerPassword = Array.get(position).get("lockerPassword");
                    global.EzoneID = Array.get(position).get("zoneID");
                    global.ElockerLat = Array.get(position).get("lockerLat");
                    global.ElockerLon = Array.get(position).get("lockerLon");
                    startActivity(new Intent(getApplication(), EditlockerMappingActivity.class));
                    // Finishing after the start removes this list from the back stack.
                    finish();

                }
            });
            return v;
        }

    }



    /**
     * Fetches the mapping list for one phone number. The result is the raw response body, or
     * "fail" if anything throws.
     */
    private class GetLockerCheck extends AsyncTask<String, Void, String> {
        String telNum = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the progress bar shows
            // during the request and is hidden again in onPostExecute.
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        public GetLockerCheck(String mTelNum) {
            this.telNum = mTelNum;
        }

        @Override
        protected String doInBackground(String... params) {
            String data = "";
            JsonBody jsonBody = new JsonBody();
            try {

                // The phone number is appended to the query string exactly as given.
                String url = global.Base_url_Twister_API + "/LockerUserMapping/GetMappingbyTelnum?Telnum=" + telNum;
                Log.d("Edit_Licker", "url=" + url);
                data = jsonBody.Get(url);

            } catch (Exception e) {
                // Any exception becomes the "fail" sentinel, which onPostExecute turns into the
                // check-network dialog.
                return "fail";
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBarHolder.setVisibility(View.GONE);

            // Clearing first means a failure or empty result leaves no rows from an earlier
            // response in Array.
            Array.clear();
            // Three whole-body values skip parsing: "406" shows the update dialog, "fail" shows
            // the network dialog, and "[]" shows the empty-list dialog.
            if (result.equals("fail") || result.equals("[]" ) || result.equals("406") ) {
                if(result.equals("406")){
                    ListEdit_locker.this.showDialogOK(getResources().getText(R.string.low_version).toString(),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    // Opens the store page for this app's package. If no activity
                                    // handles the market URI, ActivityNotFoundException falls back
                                    // to the web URL.
                                    final String appPackageName = getPackageName();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                    // The list screen closes whichever store link opened.
                                    finish();
                                    break;
                            }
                        }
                    });
                }
                else if(result.equals("fail")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(ListEdit_locker.this);
                    builder.setMessage(getResources().getText(R.string.text_checkNetwork).toString());
                    builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The dialog is closed, then MainActivity is started in place of this
                            // screen.
                            finish();
                            startActivity(new Intent(getApplication(), MainActivity.class));
                        }
                    });
                    builder.show();

                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ListEdit_locker.this);
                    builder.setMessage(getResources().getText(R.string.text_NoListShareBox).toString());
                    builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                            startActivity(new Intent(getApplication(), MainActivity.class));
                        }
                    });
                    builder.show();

                }
            }
            else {
                try {
                    // Every key read below is required. A missing one throws JSONException, which
                    // stops the loop. The rows added so far stay in Array, but no adapter is set
                    // and an error message is shown.
                    JSONArray jsonArray = new JSONArray(result);
                    // Each array element becomes one HashMap row in server order, which is also
                    // the displayed order.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("mappingID",""+jsonObject1.getString("mappingID"));
                        hashMap.put("lockerID",""+jsonObject1.getString("lockerID"));
                        hashMap.put("lockerCode",""+jsonObject1.getString("lockerCode"));
                        hashMap.put("lockerName",""+jsonObject1.getString("lockerName"));
                        hashMap.put("lockerTypeCode",""+jsonObject1.getString("lockerTypeCode"));
                        hashMap.put("registryCode",""+jsonObject1.getString("registryCode"));
                        hashMap.put("lockerPassword",""+jsonObject1.getString("lockerPassword"));
                        hashMap.put("lockerAddress",""+jsonObject1.getString("lockerAddress"));
                        Log.i("debug", "jsonObject1=" + jsonObject1.getString("lockerAddress"));
                        hashMap.put("zoneID",""+jsonObject1.getString("zoneID"));
                        hashMap.put("lockerLat",""+jsonObject1.getString("lockerLat"));
                        hashMap.put("lockerLon",""+jsonObject1.getString("lockerLon"));
                        hashMap.put("userID",""+jsonObject1.getString("userID"));
                        hashMap.put("firstName",""+jsonObject1.getString("firstName"));
                        hashMap.put("lastName",""+jsonObject1.getString("lastName"));
                        hashMap.put("telephone",""+jsonObject1.getString("telephone"));
                        Log.d("Edit_Licker", "mappingID=" + jsonObject1.getString("mappingID"));


                        Array.add(hashMap);

                    }

                    // The adapter is created after the loop, so posi is sized to the full list.
                    adapter = new Adapter(ListEdit_locker.this  , Array);

                    listView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // showMessageBox takes title, content and button text in that order.
                    showMessageBox(getResources().getText(R.string.text_error).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
                }
            }
        }
    }

}
