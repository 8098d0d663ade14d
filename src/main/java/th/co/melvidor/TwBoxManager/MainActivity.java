package th.co.melvidor.TwBoxManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import th.co.melvidor.TwBoxManager.LockerActivity.LockerMenuActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        global.Telnum = GData.Sender.telephone;
        global.swift_layout = 0;
        GData.processParcelStatus = GData.ProcessParcelStatus.Idel;
        findViewById(R.id.btn_locker_menu).setOnClickListener(v -> startActivity(new Intent(this, LockerMenuActivity.class)));
    }
}
