// Stand-in for Google Play services' fused location provider (play-services-location): fixes come
// from Android's LocationManager, GPS and network providers (Robolectric's ShadowLocationManager
// can feed them), and are delivered on the main looper while the client stays connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    FusedLocationProviderApi() {
    }

    // The newest last known fix of the providers, or null.
    public Location getLastLocation(GoogleApiClient client) {
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location fix = locationManager(client).getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }

    /**
     * Nothing is returned, whereas Play services returns a PendingResult for the request.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.getInterval())
                .setMinUpdateIntervalMillis(request.getFastestInterval())
                .setQuality(request.getPriority())
                .build();
        // Once the client is disconnected, the next fix ends the updates instead of reaching the listener.
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                }
            }
        };
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, platformRequest, client.getContext().getMainExecutor(), forward);
            }
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
