// Stand-in for Play services' FusedLocationProviderApi: answers and follows the device's location
// through Android's LocationManager (GPS first, then network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    /** The device's last known location, or null when there is none or no permission. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) return location;
            } catch (SecurityException | IllegalArgumentException ignored) {
                // no permission or no such provider: try the next one
            }
        }
        return null;
    }

    /**
     * Without permission this gives no updates and no error, while the real API throws
     * SecurityException.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        listeners.put(listener, forward);
        LocationManager manager = manager(client);
        // Only a high-accuracy request uses GPS; otherwise, or when GPS is missing, the network.
        for (int i = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? 0 : 1; i < PROVIDERS.length; i++) {
            try {
                // The minimum distance is 0, and no fastest interval is applied.
                manager.requestLocationUpdates(PROVIDERS[i], request.getInterval(), 0f, forward, Looper.getMainLooper());
                return;
            } catch (SecurityException | IllegalArgumentException ignored) {
                // no permission or no such provider: try the next one
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) manager(client).removeUpdates(forward);
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}

