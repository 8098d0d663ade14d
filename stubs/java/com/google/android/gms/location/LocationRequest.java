// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (no member is called).
package com.google.android.gms.location;

public final class LocationRequest {
}
