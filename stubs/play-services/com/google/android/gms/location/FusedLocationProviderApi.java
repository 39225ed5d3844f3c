// Stand-in for Google Play services (a program on the phone that no machine here has): only the
// members that LocationInput calls. See the README.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands location requests on to Android's own LocationManager (GPS provider) and passes each fix
 * to the listener.
 */
public class FusedLocationProviderApi {
    protected final Map<LocationListener, android.location.LocationListener> registrations = new HashMap<>();
    protected final Map<LocationListener, LocationManager> managers = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) throws SecurityException {
        removeLocationUpdates(client, listener);

        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener registration = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, request.smallestDisplacement,
                registration, Looper.getMainLooper());
        registrations.put(listener, registration);
        managers.put(listener, manager);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener registration = registrations.remove(listener);
        if (registration != null) {
            managers.remove(listener).removeUpdates(registration);
        }
    }
}
