// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (called members only):
// a marker that the stand-in GoogleMap draws and whose info window it shows.
package com.google.android.gms.maps.model;

public final class Marker {
    /** What the map does for a marker: redraw it, show its info window. */
    public interface Host {
        void markerChanged(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.markerChanged(this);
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
