// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: why a
// GoogleApiClient failed to connect (no member is called).
package com.google.android.gms.common;

public final class ConnectionResult {
}
