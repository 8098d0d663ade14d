// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (called members only):
// the my-location button shows when it is enabled here and the map's my-location layer is on.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    boolean myLocationButton = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
        map.updateMyLocationButton();
    }

    /** The plain map draws no toolbar. */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
