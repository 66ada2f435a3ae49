// Stand-in for Google Play services' connection result (handed to a connection-failed listener).
// No sign-in service is rebuilt here, so no connection ever fails and none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
