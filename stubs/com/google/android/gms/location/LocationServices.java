// Stand-in for Google Play services' LocationServices: Play services is absent here, so the fused
// location client is backed by android.location.LocationManager (see FusedLocationProviderClient).
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
