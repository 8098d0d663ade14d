/*
 * Lets the user move the locker chosen on the list screen to a new map position and returns that
 * position to the caller. onCreate requests the map asynchronously, and all map setup happens in
 * onMapReady: a scaled marker is placed at global.ELockerLat/ELockerLon, and each tap on the map
 * moves it and records the tap in lat2/lng2. regButton returns lat2/lng2 as string extras "lat"
 * and "lng" with RESULT_OK. The back key instead returns RESULT_OK with no extras. mMarker is
 * assigned before the tap listener is installed, so a tap always has a marker to move.
 */
package th.co.melvidor.TwBoxManager.LockerActivity.EditLocker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import th.co.melvidor.TwBoxManager.R;
import th.co.melvidor.TwBoxManager.global;

public class LockerMapEditActivity extends AppCompatActivity implements OnMapReadyCallback {
    LocationManager lm;
    double lat;
    double lng;
    GoogleMap mMap;
    /**
     * The chosen position starts at the stored locker position, so pressing regButton without
     * tapping returns the original coordinates.
     */
    double lat2;
    double lng2;
    Button regButton;
    FrameLayout progressBarHolder;
    View v = null;
    Marker mMarker;
    ImageView map_custom_marker;
    AlphaAnimation inAnimation, outAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editmap);
        lat2 = global.ELockerLat;
        lng2 = global.ELockerLon;
        progressBarHolder = findViewById(R.id.progressBarHolder);

        boolean gps = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            LinearLayout button = findViewById(R.id.buttonback);

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

        regButton = findViewById(R.id.regButton);
        regButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mIntent = new Intent();
                // The coordinates are sent as strings, for example 13.75 becomes "13.75", so the
                // receiver must parse them.
                mIntent.putExtra("lat",""+lat2);
                mIntent.putExtra("lng",""+lng2);
                setResult(RESULT_OK, mIntent);

                finish();
            }
        });
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync calls onMapReady on this activity once the map is ready, and all map setup
        // waits until then.
        mapFragment.getMapAsync(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // Move the map's my-location button to the bottom right corner
        View locationButton = ((View) findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
        // addRule with 0 removes the existing left and top alignment, so the right and bottom
        // rules below take effect.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT );
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.setMargins(0,0,0,20);


        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

            }
        });

        // This button pans back to the stored locker position at zoom 17, not to the device
        // location. Returning true consumes the click, so the map's default camera move does not
        // run.
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                double latitude = global.ELockerLat;
                double longitude = global.ELockerLon;
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude),17));

                return true;
            }
        });

        // The drawable is scaled to 90 by 120 pixels without filtering.
        Bitmap b=((BitmapDrawable)getResources().getDrawable(R.drawable.blockericon)).getBitmap();
        Bitmap smallMarker = Bitmap.createScaledBitmap(b,90, 120, false);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(global.ELockerLat, global.ELockerLon))
                .title(global.ELockerCode)
                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                .snippet(global.ELockerAddress);



        mMarker = mMap.addMarker(markerOptions);
        // Each tap updates both the marker and lat2/lng2, so the value regButton returns always
        // matches the marker shown.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                lat2 = latLng.latitude;
                lng2 = latLng.longitude;
                mMarker.setPosition(latLng);
            }
        });


        // Returning null from getInfoWindow keeps the default window frame and fills it with
        // getInfoContents.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getInfoContents(Marker marker) {
                try {

                    // The contents view is inflated once and reused; only its text is replaced
                    // with the marker's snippet, the locker address, on each call.
                    if (v == null) {
                        v = getLayoutInflater().inflate(R.layout.windows_markermap,null);
                    }
                    TextView tilte = v.findViewById(R.id.detail);
                    tilte.setText(marker.getSnippet());
                } catch (Exception e) {
                }
                return v;


            }
        });


        // The first view is at zoom 16, one level wider than the my-location button's zoom 17.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(global.ELockerLat, global.ELockerLon),16));

        mMarker.showInfoWindow();

    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes here on key down, before the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onResume() {
        super.onResume();
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if( ActivityCompat.checkSelfPermission(LockerMapEditActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(LockerMapEditActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }
    @Override
    public void onBackPressed() {
        // A back exit still reports RESULT_OK, but without "lat" or "lng" extras, so the caller
        // must check for them.
        Intent mIntent = new Intent();
        setResult(RESULT_OK, mIntent);
        super.onBackPressed();
        finish();

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

}
