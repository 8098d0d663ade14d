package th.co.melvidor.TwBoxManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import th.co.melvidor.TwBoxManager.AccountManage.AccountActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.LockerMenuActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.LockerStatus.ListLockerStatusActivity;
import th.co.melvidor.TwBoxManager.LockerActivity.SelectLockerActivity;
import th.co.melvidor.TwBoxManager.Receiver.CheckReceiverActivity;
import th.co.melvidor.TwBoxManager.Receiver.CheckReceiverListLockerActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmReceiverByTelActivity;
import th.co.melvidor.TwBoxManager.Receiver.ConfirmReceiverByTelQRCodeActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        global.Telnum = GData.Sender.telephone;
        global.swift_layout = 0;
        GData.processParcelStatus = GData.ProcessParcelStatus.Idel;

        opens(R.id.btn_allow_friend, SelectLockerActivity.class);
        opens(R.id.btn_check_receiver, CheckReceiverActivity.class);
        opens(R.id.btn_receiver_lockers, CheckReceiverListLockerActivity.class);
        opens(R.id.btn_account, AccountActivity.class);
        opens(R.id.btn_locker_menu, LockerMenuActivity.class);
        opens(R.id.btn_locker_status, ListLockerStatusActivity.class);
        View.OnClickListener sendParcel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GData.processParcelStatus = v.getId() == R.id.btn_send_parcel
                        ? GData.ProcessParcelStatus.OpenBox : GData.ProcessParcelStatus.OpenBox_MoreBoxId20;
                startActivity(new Intent(getApplication(), global.Feature != 0
                        ? ConfirmReceiverByTelQRCodeActivity.class : ConfirmReceiverByTelActivity.class));
            }
        };
        findViewById(R.id.btn_send_parcel).setOnClickListener(sendParcel);
        findViewById(R.id.btn_send_parcel_more20).setOnClickListener(sendParcel);
    }

    /** A flow's state ends at the menu, also when Back returns to it. */
    @Override
    protected void onResume() {
        super.onResume();
        GData.Clear();
    }

    /** The menu button starts its screen. */
    private void opens(int button, final Class<?> screen) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
