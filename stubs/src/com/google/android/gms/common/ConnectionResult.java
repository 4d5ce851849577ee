// Stand-in for Google Play services' ConnectionResult: why a connection to Play services failed.
package com.google.android.gms.common;

public class ConnectionResult {
}
