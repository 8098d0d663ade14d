/*
 * Shows when the boxes of one locker were opened over roughly the past month, grouped by day.
 * onCreate reads the locker code from the "LockerCode" extra, shows it as the title, wires the
 * back button and starts GetOpenHistory. That task fetches the JSON array off the main thread,
 * then on the main thread turns each record into a row map of type "1", putting a type "0" date
 * header before the first record of each new day. The shared Array list then goes to Adapter,
 * which inflates a header or a detail layout based on each row's type.
 */
package th.co.melvidor.TwBoxManager.LockerActivity.OpenLocker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class OpenHistory extends AppCompatActivity {

	ListView listView;
	Adapter adapter;
	/**
	 * Rows shown by the list, filled by GetOpenHistory.onPostExecute and handed by reference to
	 * the adapter; the "type" key is "0" for a day header and "1" for an open record.
	 */
	ArrayList<HashMap<String, String>> Array 						= new ArrayList<HashMap<String,String>>();
	TextView title;
	String idLocker;

	ProgressBar progressBarHolder;
	AlphaAnimation inAnimation;
	AlphaAnimation outAnimation;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_all_history);

		listView 					= findViewById(R.id.listView1);
		title						= findViewById(R.id.title);
		progressBarHolder			= findViewById(R.id.ProgressBar);

		// Set by a row tap in OpenlockerHistoryActivity; used both as the title and as the
		// LockerCode query value.
		idLocker					= this.getIntent().getStringExtra("LockerCode");

		title.setText(idLocker);

		LinearLayout buttonback 	= findViewById(R.id.buttonback);
		buttonback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When global.swift_layout is 1, MainActivity is started before this screen
				// finishes; otherwise the screen only finishes.
				if(global.swift_layout == 1){
					Intent i = new Intent(getApplication(), MainActivity.class);
					startActivity(i);
					finish();
				}else{
					finish();
				}
			}
		});

		// The request runs once per creation, and the list stays empty until its result arrives.
		new GetOpenHistory().execute();

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// Uses the same branch on global.swift_layout as the on-screen back button.
		if(global.swift_layout == 1){
			Intent i = new Intent(getApplication(), MainActivity.class);
			startActivity(i);
			finish();
		}else{
			finish();
		}
	}


	private void showMessageBox(final String title,final String content,final String positiveText) {
		// The dialog is posted to the UI thread, so this can be called from a background thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new MaterialDialog.Builder(OpenHistory.this)
						.title(title)
						.content(content)
						.positiveText(positiveText)
						.show();
			}
		});
	}


	/* Listview Adapter */
	class Adapter extends BaseAdapter {
		Context context;
		ArrayList<HashMap<String, String>> Array 	= new ArrayList<HashMap<String,String>>();

		/**
		 * Keeps the activity, which getView casts to Activity for its inflater, and the very list
		 * object passed in, so later changes to that list show through getCount.
		 */
		public Adapter(OpenHistory activity,
					   ArrayList<HashMap<String, String>> data) {

			this.context 			= activity;
			this.Array   			= data;



		}

		public int getCount() {
			return Array.size();
		}

		/**
		 * Returns the position, not the row map; row data is read straight from Array.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}


		/**
		 * Inflates a fresh view on every call, chosen by the row's "type"; a type other than "0"
		 * or "1" returns the incoming convertView unchanged.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout;
			TextView nameTextViewID;
			TextView infoTextViewID;

			if(Array.get(position).get("type").equals("0")){
				convertView	= ((Activity)context).getLayoutInflater().inflate(R.layout.title, parent,false);

				layout				= convertView.findViewById(R.id.layout);
				nameTextViewID		= convertView.findViewById(R.id.nameTextViewID);
				infoTextViewID		= convertView.findViewById(R.id.infoTextViewID);

				nameTextViewID.setText(Array.get(position).get("lockerCode"));

				// Header rows already hold only the part of the timestamp before "T", so for rows
				// built by GetOpenHistory the replace has nothing to change.
				infoTextViewID.setText(""+Array.get(position).get("openDate").replace("T", " "));
			}


			if(Array.get(position).get("type").equals("1")){

				convertView				= ((Activity)context).getLayoutInflater().inflate(R.layout.adapter_history_all, parent,false);

				layout					= convertView.findViewById(R.id.layout);

				TextView openby						= convertView.findViewById(R.id.openby);
				TextView time						= convertView.findViewById(R.id.time);
				TextView numbox						= convertView.findViewById(R.id.numbox);
				TextView Auth						= convertView.findViewById(R.id.auth);


				// getString turns a JSON null into the text "null", so that text is what gets
				// checked; the last name is added only when a first name is present.
				if(!Array.get(position).get("firstName").equals("null")){
					openby.setText(getResources().getText(R.string.text_openby) + ": "+Array.get(position).get("firstName"));
					if(!Array.get(position).get("lastName").equals("null")){
						openby.setText(getResources().getText(R.string.text_openby) + ": "+Array.get(position).get("firstName")+" "+Array.get(position).get("lastName"));
					}
				}else{
					openby.setText(getResources().getText(R.string.text_openby) + ": "+getResources().getText(R.string.text_noname).toString());
				}

				// Detail rows keep the full timestamp, and index 1 after splitting on "T" is just
				// the time, e.g. "...T09:30:00" shows "09:30:00".
				time.setText(""+Array.get(position).get("openDate").split("T")[1]);
				Auth.setText((getResources().getText(R.string.text_auth)+": "+Array.get(position).get("userType")));
				numbox.setText(getResources().getText(R.string.text_managelockerboxH)+": "+Array.get(position).get("boxID"));

			}
			return convertView;
		}

	}




	private class GetOpenHistory extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar is shown on the main thread before the request starts.
			progressBarHolder.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String resp 				= "";
			JsonBody jb 				= new JsonBody();
			JSONObject jObj 			= new JSONObject();

			try {
				// mdformat formats today as the end date, and df formats the date one month back
				// as the start date, both as yyyy-MM-dd.
				SimpleDateFormat mdformat 	= new SimpleDateFormat("yyyy-MM-dd");

				// history covers the last month up to today
				Calendar cal = Calendar.getInstance();
				// Calendar.add clamps the day, so a 31st minus one month lands on the last day of
				// a shorter month.
				cal.add(Calendar.MONTH, -1);
				Date date = cal.getTime();

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String strDate = df.format(date);

				resp 		= jb.Get(global.Base_url_Twister_API +
						"/LogOpenLocker/GetHistoryOpenLocker?"+
						"LockerCode="+idLocker+
						"&Startdate="+strDate+
						"&Enddate="+mdformat.format(new Date()));

			} catch (Exception e) {
				// Any exception while building or sending the request becomes the "fail" marker
				// checked in onPostExecute.
				resp 			= "fail";
			}

			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			outAnimation 				= new AlphaAnimation(1f, 0f);
			outAnimation.setDuration(200);

			progressBarHolder.setVisibility(View.GONE);

			// Rows from an earlier run are cleared first so they are not shown twice.
			Array.clear();

			// On "fail" or an empty array the list is left cleared, no adapter is set and no
			// message is shown.
			if(!result.equals("fail") && !result.equals("[]")){
				JSONArray jsonarray = null;

				// Because lastDay starts as the text "null", the first record always gets a
				// header.
				String lastDay="null";
				try {
					jsonarray = new JSONArray(result);
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jb 				= jsonarray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						HashMap<String, String> headerRow = new HashMap<String, String>();
						String[] splited 			= jb.getString("openDate").split("T");

						// a new day starts with a date header row
						if(!splited[0].equals(lastDay)){
							lastDay					= splited[0];
							headerRow.put("lockerCode", jb.getString("lockerCode"));
							headerRow.put("openDate", ""+splited[0]);
							headerRow.put("type", "0");
							// The header is added before its record so that it appears above it in
							// the list.
							Array.add(headerRow);

							map.put("openID", ""+jb.getString("openID"));
							map.put("lockerCode", ""+jb.getString("lockerCode"));
							map.put("boxID", ""+jb.getString("boxID"));
							map.put("openDate", ""+jb.getString("openDate"));
							map.put("transnumDelivery", ""+jb.getString("transnumDelivery"));
							map.put("telephone", ""+jb.getString("telephone"));
							map.put("firstName", ""+jb.getString("firstName"));
							map.put("type", "1");
							map.put("lastName", ""+jb.getString("lastName"));
							map.put("userType", ""+jb.getString("userType"));

						}else {

							map.put("openID", ""+jb.getString("openID"));
							map.put("lockerCode", ""+jb.getString("lockerCode"));
							map.put("boxID", ""+jb.getString("boxID"));
							map.put("openDate", ""+jb.getString("openDate"));
							map.put("transnumDelivery", ""+jb.getString("transnumDelivery"));
							map.put("telephone", ""+jb.getString("telephone"));
							map.put("firstName", ""+jb.getString("firstName"));
							map.put("type", "1");
							map.put("lastName", ""+jb.getString("lastName"));
							map.put("userType", ""+jb.getString("userType"));
						}

						// Both branches fill the same keys, so each record row has the same shape
						// whether or not a header was just added.
						Array.add(map);

					}

					// The adapter is built only after the whole array has been parsed.
					adapter 							= new Adapter(OpenHistory.this, Array);
					listView.setAdapter(adapter);

				} catch (JSONException e) {
					// If parsing fails partway, the rows added so far stay in Array, but no
					// adapter is set during this run.
					e.printStackTrace();
				}
			}
		}
	}

}
