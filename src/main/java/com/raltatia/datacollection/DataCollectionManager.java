/*
 * Starts collection at a level, or stops it. A level stores its collection speed and registers
 * the routines that Config's background section enables: "core" runs the CORE measurement and
 * the Wi-Fi and cell scans (CORE_X_WIFISCAN) at the speed's period; from NORMAL up (the settings
 * screen shows LOW without background tests), speed tests run on Wi-Fi and on the cell network at
 * their periods, each once its network's event pertains. The "events" routine runs the condition
 * measurement of every event that ScheduleCondition pairs with one, when that event arrives,
 * which is how events come to pertain. The refresh then starts the schedules and monitors.
 */
package com.raltatia.datacollection;

import com.raltatia.datacollection.CollectionSettings.CollectionSpeed;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.deviceinfo.DeviceInfo;
import com.raltatia.datacollection.routines.Routine;
import com.raltatia.datacollection.routines.RoutineDatabase;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.PeriodicSchedule;
import com.raltatia.datacollection.schedules.RoutineSchedule;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataCollectionManager {

    public static void setLowFrequency() {
        start(CollectionSpeed.SLOWER, false);
    }

    public static void setNormalFrequency() {
        start(CollectionSpeed.STANDARD, true);
    }

    public static void setHighFrequency() {
        start(CollectionSpeed.FASTER, true);
    }

    /** Cancels every routine's schedules and stops the monitors. */
    public static void stop() {
        removeRoutines();
        DeviceInfo.setCollectionSpeed(CollectionSpeed.NONE.value);
        for (ScheduleType event : ScheduleType.getMonitorEvents()) {
            event.stop();
        }
    }

    private static void removeRoutines() {
        for (String routineName : RoutineDatabase.getInstance().getRoutineNames()) {
            RoutineManager.removeRoutine(routineName);
        }
    }

    private static void start(CollectionSpeed speed, boolean backgroundTests) {
        removeRoutines();
        DeviceInfo.setCollectionSpeed(speed.value);

        List<MeasurementContext> conditions = new ArrayList<>();
        for (ScheduleType event : ScheduleType.values()) {
            if (event.getCondition() != null) {
                conditions.add(new MeasurementContext(event.name(), event.getCondition(), event,
                    true));
            }
        }
        RoutineManager.registerRoutine(new Routine("events", new ArrayList<RoutineSchedule>(),
            new ArrayList<ScheduleType>(), conditions));

        // The config's delay is the schedule's tolerance: the wait before the first run.
        if (Config.isCoreEnabled()) {
            register("core", "core", speed.getCorePeriod(), speed.getCoreDelay(), null,
                MeasurementType.CORE, MeasurementType.WIFI_SCAN, MeasurementType.CELL_SCAN);
        }
        // SpeedTestManager gives a context named "speeds" the background test sizes.
        if (backgroundTests && Config.isSpeedWifiEnabled()) {
            register("speed_wifi", "speeds", Config.getSpeedWifiPeriod(),
                Config.getSpeedWifiDelay(), ScheduleType.WIFI_CONNECTED, MeasurementType.SPEED);
        }
        if (backgroundTests && Config.isSpeedCellEnabled()) {
            register("speed_cell", "speeds", Config.getSpeedCellPeriod(),
                Config.getSpeedCellDelay(), ScheduleType.WIFI_DISCONNECTED, MeasurementType.SPEED);
        }
        RoutineManager.refreshBaseRoutines();
    }

    private static void register(String name, String contextName, long period, long delay,
                                 ScheduleType event, MeasurementType... types) {
        List<RoutineSchedule> schedules = new ArrayList<>();
        schedules.add(new PeriodicSchedule(name, period, delay));
        List<ScheduleType> events = event == null ? new ArrayList<ScheduleType>()
            : Collections.singletonList(event);
        List<MeasurementContext> measurements = new ArrayList<>();
        for (MeasurementType type : types) {
            measurements.add(new MeasurementContext(contextName, type, ScheduleType.PERIODIC, true));
        }
        RoutineManager.registerRoutine(new Routine(name, schedules, events, measurements));
    }
}
