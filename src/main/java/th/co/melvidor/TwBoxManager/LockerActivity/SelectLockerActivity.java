/*
 * Lists the lockers mapped to the current user's phone number and opens the box screen for the one
 * tapped. onCreate starts GetLockerCheck, which fetches mappings for global.Telnum in the
 * background. Its onPostExecute turns each JSON record into a string map in Array and hands that
 * list to Adapter, which draws one row per map with a 1-based number, name and address. Tapping a
 * row stores the locker's code and name in global.Allowlockercode and global.AllowlockerName
 * before starting AllowLockerboxActivity, which reads those globals. Back goes to MainActivity and
 * finishes this screen.
 */
package th.co.melvidor.TwBoxManager.LockerActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import th.co.melvidor.TwBoxManager.LockerActivity.AllowFriends.AllowLockerboxActivity;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class SelectLockerActivity extends AppCompatActivity {
    private static final String TAG = "debug";
    ListView listView1;
    /**
     * Owned by the activity, cleared at the start of every onPostExecute, and passed to Adapter as
     * the same list object.
     */
    ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;
    ProgressBar progressBarHolder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_locker);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        progressBarHolder = findViewById(R.id.ProgressBar);
        // onPostExecute runs on the UI thread after onCreate returns, so listView1 is already
        // assigned when the adapter is set.
        new GetLockerCheck().execute();
        listView1 = findViewById(R.id.listView1);
        LinearLayout backbt = findViewById(R.id.buttonback);
        backbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectLockerActivity.this, MainActivity.class);
                startActivity(intent);
                SelectLockerActivity.this.finish();
            }
        });
    }

    /**
     * super runs first, then MainActivity is started and this screen finished.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(SelectLockerActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key-down, starts MainActivity and finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(SelectLockerActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Draws one row per map in the list it is given. posi maps each position to itself, so the
     * number shown is position plus one; for example, the third row shows "3".
     */
    class Adapter extends BaseAdapter {

        ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
        Context context;
        int posi[];

        public Adapter(Context context,ArrayList<HashMap<String, String>> Array_) {
            this.context = context;
            // posi is sized from the list at construction. onPostExecute builds the adapter only
            // after Array is filled, so posi covers every row.
            posi = new int[Array_.size()];
            Array = Array_;
            for(int i =0;i<Array.size();i++){
                posi[i] = i;
            }
        }

        @Override
        public int getCount() {
            return Array.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position boxed as an Integer, not the row's map.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View converView, ViewGroup parent) {
            // A recycled row is inflated only once. Its texts are reset on each call, and its
            // click listener is replaced, so a reused row acts on its current position.
            if (converView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                converView = inflater.inflate(R.layout.listview_selectlocker, parent, false);
            }
            LinearLayout layout_order = converView.findViewById(R.id.layout);
            final TextView no = converView.findViewById(R.id.noTextViewID);
            final TextView name = converView.findViewById(R.id.nameTextViewID);
            final TextView address = converView.findViewById(R.id.infoTextViewID);


            name.setText(Array.get(position).get("lockerName"));
            // The ""+ concatenation turns a missing address into the text "null".
            address.setText(""+Array.get(position).get("lockerAddress"));
            no.setText("" + (posi[position]+1));

            layout_order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The globals are set before startActivity because AllowLockerboxActivity
                    // reads them rather than the extra. The "lockerName" extra actually holds the
                    // locker code. This screen is not finished, so it stays beneath the next one.
                    Intent intent = new Intent(getBaseContext(), AllowLockerboxActivity.class);
                    intent.putExtra("lockerName", Array.get(position).get("lockerCode"));
                    global.Allowlockercode = Array.get(position).get("lockerCode");
                    global.AllowlockerName = Array.get(position).get("lockerName");
                    startActivity(intent);

                }
            });
            return converView;
        }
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
                new MaterialDialog.Builder(SelectLockerActivity.this)
                        .title(title)
                        .content(detail)
                        .positiveText(button)
                        .show();
            }
        });
    }
    private class GetLockerCheck extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarHolder.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... arg0) {
            JsonBody jsonBody = new JsonBody();
            try {
                // Telnum is the current user's number from global.Telnum. Any exception while
                // requesting maps to "fail".
                String url = global.BASE_TWISTER_URL+"/LockerUserMapping/GetMappingbyTelnum?Telnum="+global.Telnum;
                return jsonBody.Get(url);
            } catch (Exception e) {
                return "fail";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Array is cleared before parsing so that a repeated fetch does not duplicate rows.
            Array.clear();
            // On "fail" or "[]" no adapter is set and the list stays as it was; "fail" shows the
            // network message.
            if(!result.equals("fail")){
                if(!result.equals("[]")){
                    try {
                        // getString throws JSONException if a key is absent. That skips
                        // setAdapter, even though rows parsed before it stay in Array, and shows
                        // an error message.
                        JSONArray jsonArray = new JSONArray(result);
                        for(int i = 0;i<jsonArray.length();i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String,String> map = new HashMap<String, String>();
                            map.put("mappingID",""+jsonObject.getString("mappingID"));
                            map.put("lockerID",""+jsonObject.getString("lockerID"));
                            map.put("lockerCode",""+jsonObject.getString("lockerCode"));
                            map.put("lockerName",""+jsonObject.getString("lockerName"));
                            map.put("lockerTypeCode",""+jsonObject.getString("lockerTypeCode"));
                            map.put("registryCode",""+jsonObject.getString("registryCode"));
                            map.put("lockerPassword",""+jsonObject.getString("lockerPassword"));
                            map.put("lockerAddress",""+jsonObject.getString("lockerAddress"));
                            map.put("zoneID",""+jsonObject.getString("zoneID"));
                            map.put("lockerLat",""+jsonObject.getString("lockerLat"));
                            map.put("lockerLon",""+jsonObject.getString("lockerLon"));
                            map.put("userID",""+jsonObject.getString("userID"));
                            map.put("firstName",""+jsonObject.getString("firstName"));
                            map.put("lastName",""+jsonObject.getString("lastName"));
                            map.put("telephone",""+jsonObject.getString("telephone"));
                            Array.add(map);
                        }
                        Adapter adapter = new Adapter(SelectLockerActivity.this,Array);
                        listView1.setAdapter(adapter);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showMessageBox(getResources().getText(R.string.text_error).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
                    }
                }
            } else {
                showMessageBox(getResources().getText(R.string.network_fail).toString(), getResources().getText(R.string.text_check).toString(), getResources().getText(R.string.text_ok).toString());
            }
            // The progress bar is hidden on every path, including failures and an empty list.
            outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(200);
            progressBarHolder.setVisibility(View.GONE);

        }
    }

}
