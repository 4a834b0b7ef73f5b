package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.base.MeasurementDatabase;
import com.raltatia.datacollection.measurements.device.LocationValues;
import com.raltatia.datacollection.measurements.device.PublicIpData;
import com.raltatia.datacollection.measurements.device.ReportProblemMeasurement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import standin.StandInServers;

/** Each kind of device measurement, run through MeasurementType.execute as routines run it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt breaks the JDK's TLS in the HTTPS stand-in
public class DeviceMeasurementsTest {
    private Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    private static void run(String name, MeasurementType type, long waitMs) {
        MeasurementType.execute(new MeasurementContext(name, type, null, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
    }

    private static ContentValues lastRow(String table) {
        try (Cursor c = MeasurementDatabase.getInstance().getDatabase()
                .rawQuery("select * from " + table + " order by _id desc limit 1", null)) {
            c.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    /** A registered LTE cell 4711 of operator 262-01. */
    private void servingLteCell() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("26201");
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(4711).setMcc("262")
                        .setMnc("01").build()).build();
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(lte));
    }

    private static long count(String table) {
        return DatabaseUtils.queryNumEntries(MeasurementDatabase.getInstance().getDatabase(), table);
    }

    @Test
    public void coreRowHoldsBatteryLocationPublicIpAndSensorState() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        servingLteCell();
        ServiceState service = new ServiceState();
        service.setOperatorName("Acme Mobile", "Acme", "26201");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(service);
        // a device hands out a list of its own, which the routine empties
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfoList(new ArrayList<>(Collections.singletonList(SubscriptionInfoBuilder
                        .newBuilder().setId(1).setMcc("262").setMnc("01").buildSubscriptionInfo())));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor step = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(light);
        shadowOf(sensors).addSensor(step);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);

        MeasurementType.execute(new MeasurementContext("core-test", MeasurementType.CORE, null, true));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[]{321f}).build(), light);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(step, new float[]{1f}).build(), step);
        // turned 90 degrees about the vertical axis
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
                new float[]{0f, 0f, (float) Math.sqrt(0.5), (float) Math.sqrt(0.5)}).build(), rotation);
        // the public IP comes from a thread; wait for it before the stored row is read
        for (int i = 0; i < 50 && PublicIpData.getInstance().fillValues(new ContentValues())
                .getAsString("PUBLIC_IP").isEmpty(); i++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        ContentValues row = lastRow(CoreMeasurement.TABLE);
        assertEquals("core-test", row.getAsString("name"));
        assertEquals(42, (int) row.getAsInteger("BT_LEVEL"));
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, (int) row.getAsInteger("BT_PLUGGED"));
        assertEquals("127.0.0.1", row.getAsString("PUBLIC_IP"));
        assertEquals(52.52, row.getAsDouble("LATITUDE"), 1e-9);
        assertEquals(13.405, row.getAsDouble("LONGITUDE"), 1e-9);
        assertEquals(1, (int) row.getAsInteger("STEP_OCC"));
        assertEquals(321f, row.getAsFloat("LIGHT"), 0f);
        assertEquals(-Math.PI / 2, row.getAsFloat("AZIMUTH"), 1e-3);
        assertEquals("26201", row.getAsString("SS_OPERATOR_NUM"));
        assertEquals("[\"26201\"]", row.getAsString("SB_MCCMNC_LIST"));
        assertEquals(4711, (int) row.getAsInteger("LTE_CI"));
        assertEquals(0, (int) row.getAsInteger("WIFI_ON"));
        assertEquals(1, (int) row.getAsInteger("SCREEN_ON"));
        assertEquals(com.raltatia.datacollection.Config.getTargetDtDeltaInterval(), (int) row.getAsInteger("DT_DELTA_INTERVAL"));
        assertEquals(0, (int) row.getAsInteger("PM_ACCESS_FINE_LOCATION"));
    }

    @Test
    public void stoppedRunStoresNoRow() {
        long before = count(CoreMeasurement.TABLE);
        MeasurementContext core = new MeasurementContext("battery", MeasurementType.BATTERY, null, true);
        MeasurementType.execute(core);
        MeasurementType.stopMeasurement(core);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(before, count(CoreMeasurement.TABLE));
    }

    @Test
    public void wifiScanStoresOneRowPerAccessPoint() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult cafe = ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "[ESS]", -80, 5180);
        cafe.channelWidth = ScanResult.CHANNEL_WIDTH_80MHZ;
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -48, 2412),
                cafe));

        run("scan", MeasurementType.WIFI_SCAN, 1000);

        assertEquals(2, count(CoreMeasurement.WIFISCAN_TABLE));
        ContentValues row = lastRow(CoreMeasurement.WIFISCAN_TABLE);
        assertEquals("scan", row.getAsString("name"));
        assertEquals("66:77:88:99:aa:bb", row.getAsString("WFS_BSSID"));
        assertEquals(-80, (int) row.getAsInteger("WFS_LEVEL"));
        assertEquals(ScanResult.CHANNEL_WIDTH_80MHZ, (int) row.getAsInteger("WFS_CHANNEL_WD"));
    }

    @Test
    public void cellScanStoresOneRowPerCell() {
        servingLteCell();

        run("cells", MeasurementType.CELL_SCAN, 0);

        ContentValues row = lastRow(CoreMeasurement.CELLSCAN_TABLE);
        assertEquals("LTE", row.getAsString("CN_TYPE"));
        assertEquals(4711, (int) row.getAsInteger("CN_LTE_CI"));
        assertEquals("26201", row.getAsString("CN_NETWORK_ID"));
    }

    @Test
    public void neighbourLteCellIsStoredWithItsIdentity() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(
                Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(false)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(4712).build()).build()));

        run("cells", MeasurementType.CELL_SCAN, 0);

        ContentValues row = lastRow(CoreMeasurement.CELLSCAN_TABLE);
        assertEquals("LTE", row.getAsString("CN_TYPE"));
        assertEquals(4712, (int) row.getAsInteger("CN_LTE_CI"));
    }

    @Test
    public void problemReportIsStoredInTheReportTable() {
        ReportProblemMeasurement report = new ReportProblemMeasurement();
        report.newBuilder().setAppPackage("com.example.video").setAppActivity("Streaming")
                .setLastUsed(600).setExperience("bad").setComment("stalls").save();

        new MeasurementRecorder(report).record(
                new MeasurementContext("meteor-qoe", MeasurementType.CORE_X_REPORT, null, true));

        ContentValues row = lastRow(CoreMeasurement.REPORT_TABLE);
        assertEquals("com.example.video", row.getAsString("RP_APPQOE_PACKAGE"));
        assertEquals(600, (int) row.getAsInteger("RP_APPQOE_LAST_USED"));
        assertEquals("stalls", row.getAsString("RP_APPQOE_COMMENT"));
    }

    @Test
    public void fixLoadedFromPreferencesKeepsItsMockFlag() {
        LocationValues saved = new LocationValues();
        saved.setLocation(new Location(LocationManager.GPS_PROVIDER), System.currentTimeMillis());
        saved.setMockingEnabled(true);
        saved.saveToPreferences();

        ContentValues row = LocationValues.loadFromPreferences().fillValues(new ContentValues());
        assertEquals(true, row.getAsBoolean("LOC_MOCKING_ENABLED"));
    }
}
