// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (called members only).
package com.google.android.gms.location;

public final class LocationServices {
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
