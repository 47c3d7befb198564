/*
 * Stand-in for Google Play services' ConnectionResult, whose client needs the Play services app
 * that these machines lack: the result codes of a connection.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
