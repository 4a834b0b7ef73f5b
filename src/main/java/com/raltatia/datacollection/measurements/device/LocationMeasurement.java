/*
 * Gathers one location fix per measurement run through the Google Play services fused location
 * provider and returns it as a LocationValues result. start seeds a fresh LocationValues with any
 * cached fix and, unless that fix is under two seconds old, builds or reuses a shared
 * GoogleApiClient. Once the client is connected, onApiClientReady checks the location settings,
 * takes the provider's last location, and asks for one new update when that location is missing or
 * older than freshnessMillis. Results arrive asynchronously through listeners that write into
 * locationData, which getResult returns, falling back to values saved in SharedPreferences when no
 * fix arrived.
 */
package com.raltatia.datacollection.measurements.device;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;
import com.raltatia.datacollection.schedules.monitors.Monitors;
import com.raltatia.datacollection.utils.Logger;

public class LocationMeasurement
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MeasurementTask {
    private static final String TAG = LocationMeasurement.class.getSimpleName();

    /**
     * Static and built once, so all instances share it. Its connection callbacks stay bound to the
     * instance that first built it, so onConnected updates that instance's locationData.
     */
    private static GoogleApiClient apiClient;
    private LocationValues locationData;
    /**
     * Maximum age in milliseconds at which the provider's last location is used without asking for
     * a new update.
     */
    private long freshnessMillis = 5000L;

    private synchronized void buildGoogleApiClient() {
        // On API levels above 22, fine location is a runtime permission. Without it no client is
        // built, and the result rests only on the cached fix or the saved preferences.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && AppContext.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.debug(TAG, "COULD NOT buildGoogleApiClient");
            return;
        }

        Logger.debug(TAG, "buildGoogleApiClient");
        if (apiClient == null) {
            Logger.debug(TAG, "running buildGoogleApiClient");
            apiClient = new GoogleApiClient.Builder(AppContext.context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
            apiClient.connect();
        } else if (apiClient.isConnected()) {
            Logger.debug(TAG, "onApiClientAvailable");
            onApiClientReady();
        }
    }

    /**
     * Returns true when the secure setting is anything other than "0", false for "0", and null
     * when the lookup throws, for instance when getString returns null and equals is then called
     * on it.
     */
    public static Boolean isMockLocationEnabled() {
        Boolean mockEnabled = null;
        try {
            mockEnabled = !Settings.Secure.getString(AppContext.context.getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        } catch (Exception e) {
            // leave null when the setting cannot be read
        }
        return mockEnabled;
    }

    @Override
    public void start(final MeasurementContext measurementContext) {
        Logger.debug(TAG, "perform() this: ", this.hashCode());

        // Each run gets a new holder, so values from an earlier run reach this result only through
        // the static last known location.
        locationData = new LocationValues();
        Boolean mockEnabled = isMockLocationEnabled();
        // A null reading leaves mockingEnabled unset until setLocation derives it from a fix.
        if (mockEnabled != null) {
            locationData.setMockingEnabled(mockEnabled);
        }

        final long now = System.currentTimeMillis();
        boolean willUpdate = true;

        if (LocationValues.getLastKnownLocation() != null) {
            // A cached fix from 1500 ms ago gives willUpdate false, and that fix is reported; one
            // from 2500 ms ago triggers a refresh. The cached fix is stored either way, so
            // getResult has a value even if no update arrives.
            willUpdate = now - LocationValues.getLastKnownLocation().getTime() > 2000L;
            locationData.setLocation(LocationValues.getLastKnownLocation(), now);
        }

        if (willUpdate) {
            buildGoogleApiClient();
            Logger.debug(TAG, "Will update");
        } else {
            Logger.debug(TAG, "We have a very recent location fix, no need to update");
        }
    }

    private static long lastRequestTime = 0L;
    /**
     * Returns true at most once per 10000 ms and records the time when it does. Calls at t and
     * t+4000 give true then false, and a call at t+10001 gives true again.
     */
    private static boolean shouldRequestUpdate() {
        long now = System.currentTimeMillis();

        if (now > lastRequestTime + 10000L) {
            lastRequestTime = now;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Measurement getResult() {
        // With no fix from the cache or the listeners, the result is rebuilt from the last saved
        // preferences. Otherwise the current fix is saved, throttled by shouldRequestUpdate so
        // preferences are written at most every ten seconds.
        if (locationData.getLocation() == null) {
            locationData = LocationValues.loadFromPreferences();
        } else if (shouldRequestUpdate()) {
            locationData.saveToPreferences();
        }

        Monitors.refresh();
        Monitors.reset();
        Monitors.refresh();
        return locationData;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.LOCATION;
    }

    @Override
    public int getTimeout() {
        return 1000;
    }

    @Override
    public void onConnected(final Bundle bundle) {
        Logger.debug(TAG, "onConnected");
        onApiClientReady();
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        //Do nothing
    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        Logger.error(TAG, "onConnectionFailed " + result);
    }

    /**
     * The result arrives asynchronously and only updates locationEnabled on the current
     * locationData. requestLocationUpdate may run before it arrives, and then reads the default of
     * enabled.
     */
    private void checkLocationSettings(GoogleApiClient apiClient) {
        LocationServices.SettingsApi
            .checkLocationSettings(apiClient, createSettingsRequest())
            .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    Status status = result.getStatus();
                    LocationMeasurement.this.locationData.onStatus(status);
                }
            });
    }

    private void onApiClientReady() {
        checkLocationSettings(apiClient);
        // The fused provider's last location may be null; handleLocation ignores null, so the
        // cached fix from start stays in place.
        final Location newLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        Logger.debug(TAG, "mLastLocation ", newLocation);
        handleLocation(newLocation);

        // With freshnessMillis at 5000, a fix stamped 6000 ms ago meets getTime() + 5000 <= now,
        // so one update is requested; a fix stamped 3000 ms ago is used as it is.
        if (newLocation == null || newLocation.getTime() + freshnessMillis <= System.currentTimeMillis()) {
            Logger.debug(TAG, "requestSingleUpdate");
            requestLocationUpdate();
        } else {
            Logger.debug(TAG, "mLastLocation.getTime() ", newLocation.getTime());
            Logger.debug(TAG, "now ", System.currentTimeMillis());
            Logger.debug(TAG, "got Last location");
        }
    }

    private void handleLocation(final Location location) {
        if (location != null) {
            Logger.debug(TAG, "Location returned ", location);
            // The age is measured against the current clock, and setLocation also makes this fix
            // the static last known location that the next start reads.
            locationData.setLocation(location, System.currentTimeMillis());
        }
    }

    /**
     * An interval of 0 with one update asks for a single fix as soon as possible.
     * createSettingsRequest uses this same request for the settings check.
     */
    protected LocationRequest createBalancedRequest() {
        LocationRequest request = new LocationRequest();
        request.setInterval(0L);
        request.setNumUpdates(1);
        request.setFastestInterval(0L);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return request;
    }

    protected LocationRequest createHighAccuracyRequest() {
        LocationRequest request = new LocationRequest();
        request.setInterval(0L);
        request.setNumUpdates(1);
        request.setFastestInterval(0L);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    protected LocationSettingsRequest createSettingsRequest() {
        return new LocationSettingsRequest.Builder()
            .addLocationRequest(createBalancedRequest())
            .build();
    }

    protected void requestLocationUpdate() {
        LocationRequest request;

        // Balanced power is used while the settings report location enabled or no status has
        // arrived yet; otherwise high accuracy is requested.
        if (locationData.isLocationEnabled()) {
            request = createBalancedRequest();
        } else {
            request = createHighAccuracyRequest();
        }

        // The listener is registered with the shared client and writes into whatever locationData
        // this instance holds when the fix arrives.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Logger.debug(TAG, "onLocationChanged listener");
                    handleLocation(location);
                }
            });
    }
}
