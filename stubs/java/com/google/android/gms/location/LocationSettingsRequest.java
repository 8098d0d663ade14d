// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest
// (called members only): the settings check (SettingsApi) asks for a location provider whatever the
// requests are, and shows no dialog of its own.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
