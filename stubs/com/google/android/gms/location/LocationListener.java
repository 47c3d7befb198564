/*
 * Stand-in for Google Play services' LocationListener, whose client needs the Play services app
 * that these machines lack.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
