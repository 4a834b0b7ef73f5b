package com.raltatia.datacollection.measurements;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.raltatia.datacollection.measurements.ndt.TestReport;

import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test helper: stores speed-test rows through SpeedDatabase.insertMeasurement as a test at a place
 * makes them: the device is put at the place and on the connection, the core reading is taken
 * there, and the test's report carries the measured rates (one second of traffic each way).
 */
public final class StoredResults {
    private StoredResults() {}

    /** Stores each result of "lat:lon:wifi|mobile:downloadKbps:uploadKbps,..." (LaunchApp's -Dresults). */
    public static void storeAll(String results) throws InterruptedException {
        for (String result : results.split(",")) {
            String[] f = result.split(":");
            if (f.length == 5) {
                store(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                        f[2].equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                        Long.parseLong(f[3]), Long.parseLong(f[4]));
            }
        }
    }

    /** Stores a result measured at the place over the connection type, at the rates in kbit/s; returns its row id. */
    public static long store(double latitude, double longitude, int connectionType, long downloadKbps, long uploadKbps)
            throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setAccuracy(10);
        place.setTime(System.currentTimeMillis() - 3000); // older than the 2 s the library reuses a fix
        place.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(place);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                connectionType, 0, true, NetworkInfo.State.CONNECTED));

        MeasurementContext context = new MeasurementContext("manual", MeasurementType.SPEED, null, true);
        context.setStartTime(System.currentTimeMillis());
        CoreMeasurement core = new CoreMeasurement();
        core.start(context);
        // the location task's time (the data-usage count would wait for the configured interval)
        long end = System.currentTimeMillis() + new com.raltatia.datacollection.measurements.device.LocationMeasurement().getTimeout();
        while (System.currentTimeMillis() < end) { // the core tasks' threads and the main looper run
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        TestReport report = new TestReport();
        report.setServers(new java.util.ArrayList<TestReport.ServerLatency>());
        report.setDownloadSize(downloadKbps * 1000 / 8);
        report.setDownloadTime(1000);
        report.setOsUploadSize(uploadKbps * 1000 / 8);
        report.setOsUploadTime(1000);
        long id = SpeedDatabase.getInstance().insertMeasurement(new SpeedMeasurementResult(context, core, report));
        shadowOf(connectivity).setActiveNetworkInfo(before);
        return id;
    }
}
