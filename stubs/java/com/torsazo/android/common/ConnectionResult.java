// Stand-in for the maker SDK's ConnectionResult (passed to OnConnectionFailedListener; the in-process link never fails).
package com.torsazo.android.common;

public class ConnectionResult {
}
