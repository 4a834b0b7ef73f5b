package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.device.LocationValues.LocationValueType;
import com.raltatia.datacollection.measurements.device.PublicIpData.PublicIpColumn;
import com.raltatia.datacollection.measurements.device.WifiConnectionStatus.ConnectionTypeField;
import com.raltatia.datacollection.measurements.device.WifiInfoCollector.WifiField;
import com.raltatia.datacollection.measurements.ndt.TestReport;
import com.raltatia.datacollection.measurements.ndt.TestReport.SpeedTestField;

import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;

/**
 * Finished speed tests for runs and tests: each row is stored through SpeedDatabase.insertMeasurement,
 * as the Speedtest tab stores a test, with the given time, place, Wi-Fi name and rates (kbit/s, ms).
 */
public final class StoredSpeedResults {

    /** Stores a test of that many days ago (0: now) at a place of its own; returns its row id. */
    public static long insertDaysAgo(int daysAgo) {
        long time = System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000;
        return insert(time, 59.3 + daysAgo / 100.0, 18.0 + daysAgo / 100.0, "Wi-Fi " + daysAgo + "d",
                20000 + 1000 * daysAgo, 5000 + 100 * daysAgo, 20 + daysAgo);
    }

    public static long insert(long time, final double latitude, final double longitude, final String ssid,
            final long downloadKbit, final long uploadKbit, final long latencyMs) {
        MeasurementContext context = new MeasurementContext("manual", MeasurementType.SPEED, null, true);
        context.setStartTime(time);
        CoreMeasurement core = new CoreMeasurement() {
            @Override
            public ContentValues fillValues(ContentValues values) {
                values.put(LocationValueType.LATITUDE.getName(), latitude);
                values.put(LocationValueType.LONGITUDE.getName(), longitude);
                values.put(ConnectionTypeField.NETWORK_CONNECTION_TYPE.getName(), 1);
                values.put(WifiField.WF_SSID.getName(), ssid);
                values.put(PublicIpColumn.PUBLIC_IP.getName(), "203.0.113.7");
                return values;
            }
        };
        TestReport report = new TestReport() {
            @Override
            public ContentValues fillValues(ContentValues values) {
                values.put(SpeedTestField.SP_DL_SPEED_TRIMMED.getName(), downloadKbit);
                values.put(SpeedTestField.SP_UL_MONITOR_TYPE.getName(), 1);
                values.put(SpeedTestField.SP_UL_SPEED_TRIMMED.getName(), uploadKbit);
                values.put(SpeedTestField.SP_HTTP_LAT_0_MEDIAN.getName(), -1); // a server that failed
                values.put(SpeedTestField.SP_HTTP_LAT_1_MEDIAN.getName(), latencyMs);
                values.put(SpeedTestField.SP_HTTP_LAT_2_MEDIAN.getName(), latencyMs + 15);
                return values;
            }
        };
        return SpeedDatabase.getInstance().insertMeasurement(new SpeedMeasurementResult(context, core, report));
    }
}
