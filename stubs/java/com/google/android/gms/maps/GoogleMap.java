// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (called members only):
// a plain map without tiles. Its view is a RelativeLayout holding the map surface (id 1) and the
// my-location button (id 2). The surface draws the markers at their Web Mercator positions around
// the camera target at the camera zoom, and a tap reports the point under the finger.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Host {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final RelativeLayout root;
    private final Surface surface;
    private final Button myLocationButton;
    private final FrameLayout infoWindow;
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private final float density;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private OnMyLocationButtonClickListener myLocationListener;
    private OnMapClickListener clickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        root = new RelativeLayout(context);
        surface = new Surface(context);
        surface.setId(1);
        root.addView(surface, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        myLocationButton = new Button(context);
        myLocationButton.setId(2);
        myLocationButton.setText("◎");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(v -> {
            if (myLocationListener != null) {
                // The return value is ignored; on the real map false lets the camera move to the
                // device's location.
                myLocationListener.onMyLocationButtonClick();
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        root.addView(myLocationButton, lp);
        infoWindow = new FrameLayout(context);
        infoWindow.setBackgroundColor(Color.WHITE);
        infoWindow.setVisibility(View.GONE);
        RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ip.addRule(RelativeLayout.CENTER_HORIZONTAL);
        root.addView(infoWindow, ip);
    }

    View getView() {
        return root;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Unlike the real map, which throws SecurityException without a location permission, this
     * checks no permission and only toggles the button, drawing no location dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    void updateMyLocationButton() {
        myLocationButton.setVisibility(myLocationEnabled && uiSettings.myLocationButton ? View.VISIBLE : View.GONE);
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The map is loaded once its view has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        root.post(callback::onMapLoaded);
    }

    /** Moves the camera at once (the plain map does not animate). */
    public void animateCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        surface.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        surface.invalidate();
        return marker;
    }

    @Override
    public void markerChanged(Marker marker) {
        surface.invalidate();
    }

    @Override
    public void showInfoWindow(Marker marker) {
        View v = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (v == null && infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoContents(marker);
        }
        infoWindow.removeAllViews();
        if (v != null) {
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            infoWindow.addView(v);
        }
        // Without an adapter view nothing shows, where the real map shows a default
        // title-and-snippet window; this one sits at the top center, not above the marker.
        infoWindow.setVisibility(v != null ? View.VISIBLE : View.GONE);
    }

    /** World size in pixels at the camera zoom (256 dp tiles). */
    private double worldSize() {
        return 256 * density * Math.pow(2, zoom);
    }

    private double[] toWorld(LatLng p) {
        double size = worldSize();
        double sin = Math.sin(Math.toRadians(p.latitude));
        return new double[]{(p.longitude + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    /** The point under a pixel of the surface. */
    LatLng pointAt(float x, float y) {
        double size = worldSize();
        double[] c = toWorld(target);
        double wx = c[0] + x - surface.getWidth() / 2.0;
        double wy = c[1] + y - surface.getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, wx / size * 360 - 180);
    }

    private final class Surface extends View {
        private final Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);

        Surface(Context context) {
            super(context);
            pin.setColor(Color.RED);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Any ACTION_UP, even after a drag or over a marker, reports a map click; the real map
            // pans on drags and handles marker taps itself.
            if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
                clickListener.onMapClick(pointAt(event.getX(), event.getY()));
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
            double[] c = toWorld(target);
            for (Marker m : markers) {
                if (m.getPosition() == null) {
                    continue;
                }
                double[] p = toWorld(m.getPosition());
                float x = (float) (p[0] - c[0] + getWidth() / 2.0);
                float y = (float) (p[1] - c[1] + getHeight() / 2.0);
                if (m.getIcon() == null) {
                    // A marker without an icon becomes a red 8 dp circle rather than the real
                    // default pin.
                    canvas.drawCircle(x, y, 8 * density, pin);
                } else {
                    Bitmap b = m.getIcon().bitmap;
                    canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight(), null);
                }
            }
        }
    }
}
