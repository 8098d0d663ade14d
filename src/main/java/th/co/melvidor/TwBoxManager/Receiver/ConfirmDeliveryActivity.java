package th.co.melvidor.TwBoxManager.Receiver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

import th.co.melvidor.TwBoxManager.API.JsonBody;
import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.LockerManage.LockerAccess;
import th.co.melvidor.TwBoxManager.MainActivity;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.LogDeliveryModel;
import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.Utils.Utils;
import th.co.melvidor.TwBoxManager.global;

/**
 * Shown once a box is open (global.Locker.boxID, global.LockerOpenDate): confirming records the
 * delivery on the server and goes home; cancelling opens the box again to take the parcel back.
 */
public class ConfirmDeliveryActivity extends AppCompatActivity {
    private static final String TAG = "ConfirmDL";

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_delivery);

        ((TextView) findViewById(R.id.tv_LockerCode)).setText(global.LockerCode);
        ((TextView) findViewById(R.id.tv_BoxID)).setText(global.Locker.boxID);
        ((TextView) findViewById(R.id.tv_Receiver)).setText(GData.Receiver.NameReceive);
        ((TextView) findViewById(R.id.tv_ReceiverTel)).setText(GData.Receiver.telephone);

        Button btn_confirm = findViewById(R.id.btn_confirm_delivery);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PostLogDelivery().execute();
            }
        });
        Button btn_cancel = findViewById(R.id.btn_cancel_delivery);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplication(), ConfirmCancelDeliveryActivity.class));
                finish();
            }
        });
    }

    private class PostLogDelivery extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ConfirmDeliveryActivity.this);
            progressDialog.setMessage(getResources().getText(R.string.wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            LockerBoxIdModels box = LockerAccess.Get_LockerBoxId_Access(Integer.parseInt(global.Locker.boxID));
            String userType = GData.ListAllStatusBoxLocker.isEmpty() ? "" : GData.ListAllStatusBoxLocker.get(0).userType;

            GData.Delivery = new LogDeliveryModel();
            GData.Delivery.deliveryID = "0";
            GData.Delivery.lockerCode = global.LockerCode;
            GData.Delivery.boxID = global.Locker.boxID;
            GData.Delivery.accessID = box.accessID == null ? "0" : box.accessID;
            GData.Delivery.userID = GData.Sender.id;
            GData.Delivery.userType = userType == null ? "" : userType;
            GData.Delivery.openDate = global.LockerOpenDate;
            GData.Delivery.customerUserId = GData.Receiver.id;
            // a parcel taken out is "Out"; every other open puts a parcel in
            GData.Delivery.status = GData.processParcelStatus == GData.ProcessParcelStatus.TakeOutParcel ? "Out" : "In";
            GData.Delivery.createdDate = Utils.GetDateTimeNow();
            GData.Delivery.createdBy = GData.Sender.id;
            try {
                JSONObject obj = new JSONObject();
                obj.put("deliveryID", GData.Delivery.deliveryID);
                obj.put("lockerCode", GData.Delivery.lockerCode);
                obj.put("boxID", GData.Delivery.boxID);
                obj.put("accessID", GData.Delivery.accessID);
                obj.put("userID", GData.Delivery.userID);
                obj.put("userType", GData.Delivery.userType);
                obj.put("openDate", GData.Delivery.openDate);
                obj.put("customerUserId", GData.Delivery.customerUserId);
                obj.put("status", GData.Delivery.status);
                obj.put("createdDate", GData.Delivery.createdDate);
                obj.put("createdBy", GData.Delivery.createdBy);
                return new JsonBody().PostBody(global.Base_url_Twister_API + "/LogDelivery", obj);
            } catch (Exception e) {
                Log.d(TAG, "ex=" + e.getMessage());
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result.equals("fail") || result.equals("406")) {
                new AlertDialog.Builder(ConfirmDeliveryActivity.this)
                        .setTitle(getResources().getText(R.string.network_fail))
                        .setMessage(getResources().getText(R.string.text_check))
                        .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }
            Intent intent = new Intent(getApplication(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
