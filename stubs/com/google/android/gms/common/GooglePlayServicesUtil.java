/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, whose client needs the Play services
 * app that these machines lack. Location here comes from Android's own LocationManager, so the
 * service is available wherever the device has one.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    // Nothing a user installs brings a missing LocationManager back.
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
