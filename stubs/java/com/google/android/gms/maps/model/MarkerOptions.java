// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (called members only).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** The plain map shows no default info window, so a title is never shown. */
    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
