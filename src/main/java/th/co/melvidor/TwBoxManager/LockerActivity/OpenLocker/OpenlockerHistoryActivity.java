/*
 * Lists the lockers mapped to the phone number in global.Telnum and opens OpenHistory for the
 * locker the user taps. onCreate locks the screen to portrait, makes the back button finish the
 * screen, and starts GetMappedLockers. That task fetches the JSON array off the main thread, then
 * copies each object's fields into a map in the shared Array. After that it binds Adapter, which
 * shows a running number, the locker name and the address, and on tap passes the row's
 * "lockerCode" to OpenHistory as "LockerCode".
 */
package th.co.melvidor.TwBoxManager.LockerActivity.OpenLocker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class OpenlockerHistoryActivity extends AppCompatActivity {

	ListView listView;
	Adapter adapter;

	/**
	 * Cleared and refilled on each result, then passed by reference to the adapter.
	 */
	ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String,String>>();

	FrameLayout progressBarHolder;
	AlphaAnimation inAnimation;
	AlphaAnimation outAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_openlocker_history);

		progressBarHolder 				= findViewById(R.id.progressBarHolder);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		listView = findViewById(R.id.listView1);



		LinearLayout buttonback 		= findViewById(R.id.buttonback);
		buttonback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		// Mapped lockers are fetched once per creation.
		new GetMappedLockers().execute();

	}

	class Adapter extends BaseAdapter {

		Context context;
		ArrayList<HashMap<String, String>> Array;//สร้าง map ไว้รับค่า
		int[]posi;


		/**
		 * posi holds i at index i and is sized from the list at construction, so a row's number is
		 * its position plus one.
		 */
		public Adapter(Context context, ArrayList<HashMap<String, String>> Array) {

			this.context = context;
			this.posi = new int[Array.size()];
			this.Array = Array;
			for (int i = 0; i < Array.size(); i++) {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout layout;
			TextView noTextViewID;
			TextView nameTextViewID;
			TextView infoTextViewID;

			// A recycled view is reused, and a layout is inflated only when none is given; the
			// lookups and setText calls below run every time, so a reused row shows its current
			// data.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				convertView = inflater.inflate(R.layout.listview_selectlocker_r1, parent,false);
			}

			layout						= convertView.findViewById(R.id.layout);
			noTextViewID				= convertView.findViewById(R.id.noTextViewID);
			nameTextViewID				= convertView.findViewById(R.id.nameTextViewID);
			infoTextViewID				= convertView.findViewById(R.id.infoTextViewID);

			nameTextViewID.setText(Array.get(position).get("lockerName"));

			infoTextViewID.setText(""+Array.get(position).get("lockerAddress"));

			// Position 0 shows "1".
			noTextViewID.setText(""+(posi[position]+1)+"");

			// A new listener is set on each bind and captures the final position, so a recycled
			// row opens the locker it is now showing.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplication(),OpenHistory.class);
					// OpenHistory reads this extra for both its title and its history query.
					i.putExtra("LockerCode", Array.get(position).get("lockerCode"));
					startActivity(i);
				}
			});

			return convertView;
		}

	}

	private class GetMappedLockers extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBarHolder.setAnimation(inAnimation);
			progressBarHolder.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String resp 					= "";
			JsonBody jb 					= new JsonBody();
			JSONObject jObj 				= new JSONObject();
			try {
				// Queries by global.Telnum on global.BASE_TWISTER_URL; any exception turns into
				// the "fail" marker.
				resp 						= jb.Get(global.BASE_TWISTER_URL +
						"/LockerUserMapping/GetMappingbyTelnum?Telnum="+
						global.Telnum);

			} catch (Exception e) {
				resp 						= "fail";
			}

			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Earlier rows are cleared before parsing so a repeat run does not add to them.
			Array.clear();

			outAnimation 					= new AlphaAnimation(1f, 0f);
			outAnimation.setDuration(200);

			progressBarHolder.setAnimation(outAnimation);
			progressBarHolder.setVisibility(View.GONE);

			// On "fail" or an empty array nothing is bound, and no message is shown.
			if(!result.equals("fail") && !result.equals("[]")){
				JSONArray jsonarray = null;
				try {
					jsonarray 					= new JSONArray(result);
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jb 			= jsonarray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();

						// getString throws JSONException if any of these keys is missing, which
						// ends the loop; JSON nulls arrive as the text "null". Only lockerCode,
						// lockerName and lockerAddress are read by the adapter.
						map.put("mappingID", ""+jb.getString("mappingID"));
						map.put("lockerID", ""+jb.getString("lockerID"));
						map.put("lockerCode", ""+jb.getString("lockerCode"));
						map.put("lockerName", ""+jb.getString("lockerName"));
						map.put("lockerTypeCode", ""+jb.getString("lockerTypeCode"));
						map.put("registryCode", ""+jb.getString("registryCode"));
						map.put("lockerPassword", ""+jb.getString("lockerPassword"));
						map.put("lockerAddress", ""+jb.getString("lockerAddress"));
						map.put("zoneID", ""+jb.getString("zoneID"));
						map.put("lockerLat", ""+jb.getString("lockerLat"));
						map.put("lockerLon", ""+jb.getString("lockerLon"));
						map.put("userID", ""+jb.getString("userID"));
						map.put("firstName", ""+jb.getString("firstName"));
						map.put("lastName", ""+jb.getString("lastName"));
						map.put("telephone", ""+jb.getString("telephone"));

						Array.add(map);

					}

					// The adapter is created only after every object has been copied.
					adapter 					= new Adapter(OpenlockerHistoryActivity.this, Array);
					listView.setAdapter(adapter);
				} catch (JSONException e) {
					// On a parse error no adapter is set during this run, though rows parsed
					// earlier remain in Array.
					e.printStackTrace();
				}
			}
		}
	}
}
