/*
 * Stand-in for Google Play services' LocationServices, whose client needs the Play services app
 * that these machines lack.
 */
package com.google.android.gms.location;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
