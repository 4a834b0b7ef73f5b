package com.raltatia.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.CollectionSettings.CollectionSpeed;
import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.base.MeasurementDatabase;
import com.raltatia.datacollection.measurements.deviceinfo.DeviceInfo;
import com.raltatia.datacollection.routines.Routine;
import com.raltatia.datacollection.routines.RoutineDatabase;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.PeriodicSchedule;
import com.raltatia.datacollection.schedules.RoutineSchedule;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;
import com.raltatia.datacollection.schedules.periodic.AlarmDatabase;
import com.raltatia.datacollection.schedules.periodic.PeriodicReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.raltatia.datacollection.schedules.ScheduleCondition.isEventEligible;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CollectionScheduleTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // the singleton holds the previous test's database
        for (String name : new String[] {"database", "instance"}) {
            Field field = AlarmDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof SQLiteDatabase) {
                ((SQLiteDatabase) field.get(null)).close();
            }
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        DataCollectionManager.stop();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Runs RoutineManager for each start posted within the wait; returns the last intent. */
    private Intent runService(long waitMillis) throws InterruptedException {
        Intent last = null;
        long end = System.currentTimeMillis() + waitMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                last = new Intent(started);
                Robolectric.buildService(RoutineManager.class, last).create().startCommand(0, 0);
            }
            Thread.sleep(last == null ? 50 : 0);
        } while (last == null && System.currentTimeMillis() < end);
        return last;
    }

    private Intent broadcast(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        return runService(0);
    }

    private Intent wifiConnected() {
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
            WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private static String routineOf(Intent intent) {
        return intent.getStringExtra(RoutineDatabase.ROUTINE_NAME_EXTRA);
    }

    private static MeasurementContext current() {
        return MeasurementContext.getCurrent();
    }

    private static long coreRows(String table) {
        return DatabaseUtils.queryNumEntries(MeasurementDatabase.getInstance().getDatabase(), table,
            "name = ?", new String[] {"core"});
    }

    @Test
    public void levelSchedulesRoutinesThatAlarmsAndEventsRun() throws Exception {
        // the device sees two Wi-Fi networks and two cells
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
            ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -48, 2412),
            ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "[ESS]", -80, 5180)));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setAllCellInfo(Arrays.<CellInfo>asList(
            CellInfoLteBuilder.newBuilder().build(), CellInfoGsmBuilder.newBuilder().build()));
        // the speed test reads the data subscription's network type
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(
            SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        DataCollectionManager.setNormalFrequency();
        runService(0);
        // the background speed tests are alarms, the core reading and the scans a timer
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals("core", routineOf(runService(3000)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, coreRows(CoreMeasurement.TABLE));
        assertEquals(2, coreRows(CoreMeasurement.WIFISCAN_TABLE));
        assertEquals(2, coreRows(CoreMeasurement.CELLSCAN_TABLE));

        // Wi-Fi connecting interrupts the cell speed test, its complement's routine
        broadcast(wifiConnected());
        assertEquals(ScheduleType.WIFI_CONNECTED, current().getTrigger());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(ScheduleType.POWER_CONNECTED,
            broadcast(new Intent(Intent.ACTION_POWER_CONNECTED)).getSerializableExtra("event_name"));
        assertEquals(MeasurementType.POWER_ON_OFF, current().getType());

        // the Wi-Fi speed test's alarm finds WIFI_CONNECTED no longer pertaining and waits for it
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals("speed_wifi", routineOf(shadowOf(alarm.operation).getSavedIntent()));
        alarms().fireAlarm(alarm);
        assertEquals("speed_wifi", routineOf(runService(1000)));
        assertEquals(MeasurementType.POWER_ON_OFF, current().getType());
        broadcast(wifiConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MeasurementType.SPEED, current().getType());
        assertEquals("speeds", current().getName());

        // LOW runs no background tests
        DataCollectionManager.setLowFrequency();
        runService(0);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void eventsPertainWhileTheyTriggeredTheCurrentRunAndShareTheirComplementsCondition() {
        MeasurementType.execute(
            new MeasurementContext("t", MeasurementType.EMPTY, ScheduleType.SCREEN_ON, false));
        assertTrue(isEventEligible(ScheduleType.SCREEN_ON));
        assertFalse(isEventEligible(ScheduleType.SCREEN_OFF));
        assertFalse(isEventEligible(ScheduleType.BATTERY_LOW));
        assertFalse(isEventEligible(ScheduleType.EMPTY));
        assertEquals(ScheduleType.SCREEN_ON, ScheduleType.SCREEN_OFF.getComplement());
        assertEquals(MeasurementType.SCREEN_ON_OFF, ScheduleType.SCREEN_OFF.getCondition());
        assertEquals(MeasurementType.CALL_IN_OUT, ScheduleType.CALL_STARTED.getCondition());
    }

    @Test
    public void aRoutineRegisteredAgainWaitsOnlyForItsNewEvents() throws Exception {
        MeasurementType.execute(new MeasurementContext("t", MeasurementType.EMPTY, null, false));
        List<MeasurementContext> run = Arrays.asList(
            new MeasurementContext("r", MeasurementType.EMPTY, ScheduleType.PERIODIC, false));
        Intent periodic = new Intent().putExtra(RoutineDatabase.ROUTINE_NAME_EXTRA, "r");
        RoutineManager.registerRoutine(new Routine("r", new ArrayList<RoutineSchedule>(),
            Arrays.asList(ScheduleType.SCREEN_ON), run));
        RoutineManager.triggerEvent(ScheduleType.PERIODIC, periodic);
        runService(0);
        assertEquals("t", current().getName()); // waits for the screen to come on

        RoutineManager.registerRoutine(new Routine("r", new ArrayList<RoutineSchedule>(),
            new ArrayList<ScheduleType>(), run));
        RoutineManager.triggerEvent(ScheduleType.PERIODIC, periodic);
        runService(0);
        assertEquals("r", current().getName());
    }

    @Test
    public void periodicAlarmKeepsThePhaseOfItsFirstSchedule() {
        long period = 3600000L;
        long first = System.currentTimeMillis() - 5 * period / 2;
        AlarmDatabase.getInstance().setLastCreateTime("r", first);
        PeriodicSchedule schedule = new PeriodicSchedule("r", period, 1000L);
        PeriodicReceiver.getInstance().startMonitoring(schedule);
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(first + 3 * period, alarm.triggerAtTime);
        assertEquals(period, alarm.interval);
        PeriodicReceiver.getInstance().stopMonitoring(schedule);
        assertNull(alarms().peekNextScheduledAlarm());

        // a first schedule waits its delay, and that time is kept for later restarts
        long before = System.currentTimeMillis();
        PeriodicReceiver.getInstance().startMonitoring(new PeriodicSchedule("s", period, 5000L));
        long start = AlarmDatabase.getInstance().getLastCreateTime("s");
        assertTrue(start >= before + 5000L && start <= System.currentTimeMillis() + 5000L);
        assertEquals(start, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void stopCancelsTheSchedulesAndMonitors() throws Exception {
        DataCollectionManager.setHighFrequency();
        runService(0);
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertFalse(shadowOf(app).getReceiversForIntent(wifiConnected()).isEmpty());

        DataCollectionManager.stop();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(wifiConnected()).isEmpty());
        assertEquals(CollectionSpeed.NONE.value, DeviceInfo.getCollectionSpeed());
        assertNull(runService(2000)); // the core timer is cancelled too
    }
}
