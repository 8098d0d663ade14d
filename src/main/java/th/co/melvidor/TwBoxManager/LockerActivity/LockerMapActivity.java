package th.co.melvidor.TwBoxManager.LockerActivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

/**
 * The user taps the locker's point on the map and gives its address. Confirm hands both back
 * through global.lat, global.lnt and global.lockerAddress ("address,street,city,country,zip").
 */
public class LockerMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    EditText[] parts;
    TextView latlng;
    LatLng point;
    Marker mMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_map);
        latlng = findViewById(R.id.latlng);
        parts = new EditText[]{findViewById(R.id.mapaddressEditText), findViewById(R.id.mapstreetEditText),
                findViewById(R.id.mapcityEditText), findViewById(R.id.mapcountryEditText), findViewById(R.id.mapzipEditText)};
        String[] data = global.lockerAddress.split(",");
        for (int i = 0; i < parts.length && i < data.length; i++) {
            parts[i].setText(data[i]);
        }
        try {
            LatLng old = new LatLng(Double.parseDouble(global.lat), Double.parseDouble(global.lnt));
            if (old.latitude != 0 || old.longitude != 0) {
                setPoint(old);
            }
        } catch (Exception ex) {
        }

        LinearLayout backbtn = findViewById(R.id.buttonback);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button confirm = findViewById(R.id.regButton);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = "";
                for (EditText part : parts) {
                    String text = part.getText().toString().trim();
                    // the parts are joined with commas, so a part may hold none
                    if (text.isEmpty() || text.contains(",")) {
                        part.setError(getResources().getText(R.string.text_null));
                        return;
                    }
                    address += (address.isEmpty() ? "" : ",") + text;
                }
                if (point == null) {
                    new MaterialDialog.Builder(LockerMapActivity.this)
                            .title(getResources().getText(R.string.text_error).toString())
                            .content(getResources().getText(R.string.map_locker).toString())
                            .positiveText(getResources().getText(R.string.text_ok).toString())
                            .show();
                    return;
                }
                global.lat = "" + point.latitude;
                global.lnt = "" + point.longitude;
                global.lockerAddress = address;
                setResult(RESULT_OK);
                finish();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    void setPoint(LatLng p) {
        point = p;
        latlng.setText(p.latitude + ",\n" + p.longitude);
        if (mMarker != null) {
            mMarker.setPosition(p);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Bangkok when the locker has no point yet
        LatLng start = point != null ? point : new LatLng(13.7563, 100.5018);
        mMarker = googleMap.addMarker(new MarkerOptions().position(start).title(global.Lockercode));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(start, 16));
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setPoint(latLng);
            }
        });
    }
}
