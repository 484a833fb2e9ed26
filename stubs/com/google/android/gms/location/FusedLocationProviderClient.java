// Stand-in for Google Play services' fused location client, backed by Android's own fused
// provider (android.location.LocationManager.FUSED_PROVIDER), which Robolectric lets the start and
// the tests feed. Its tasks are complete when they are returned.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last fix of the fused provider, null when there is none. */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.FUSED_PROVIDER));
        } catch (SecurityException e) {
            return Tasks.forException(new ApiException(e.getMessage()));
        }
    }

    /** Each fix goes to the callback on the looper (the calling thread's when null). */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        try {
            // Priority and fastest interval are not passed on, unlike Play services, which uses
            // them.
            manager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.getInterval(),
                    request.getSmallestDisplacement(), listener, looper);
        } catch (SecurityException e) {
            return Tasks.forException(new ApiException(e.getMessage()));
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
