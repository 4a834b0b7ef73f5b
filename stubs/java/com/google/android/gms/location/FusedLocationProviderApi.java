// Stand-in for Play services' FusedLocationProviderApi (com.google.android.gms.location): hands on to
// Android's LocationManager, taking the newest fix of its enabled providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi {

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
            final LocationListener listener) {
        final LocationManager manager = manager(client);
        android.location.LocationListener forward = new android.location.LocationListener() {
            private int updates = 0;

            @Override
            public void onLocationChanged(Location location) {
                if (++updates >= request.getNumUpdates()) {
                    manager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }
        };
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
