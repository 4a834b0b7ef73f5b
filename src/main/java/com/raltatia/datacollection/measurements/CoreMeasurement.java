/*
 * The core reading of the device (MeasurementType.CORE): start runs the battery, cell, data usage,
 * location and public IP tasks and reads the state that needs no waiting (permissions, SIM, Wi-Fi,
 * connection, service state, signal, screen); once the slowest task's timeout has passed, the
 * result fills one row of the core table with all of it. Its statics give the columns that every
 * stored row starts with (the run's name and time) and each table's keys.
 */
package com.raltatia.datacollection.measurements;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.base.DatabaseMeasurement;
import com.raltatia.datacollection.measurements.device.AppTrafficMeasurement;
import com.raltatia.datacollection.measurements.device.BatteryInfo;
import com.raltatia.datacollection.measurements.device.CallEventInfo;
import com.raltatia.datacollection.measurements.device.CellInfoMeasurementResult;
import com.raltatia.datacollection.measurements.device.CellRecord;
import com.raltatia.datacollection.measurements.device.DataUsageCounter;
import com.raltatia.datacollection.measurements.device.HumiditySensor;
import com.raltatia.datacollection.measurements.device.LightSensorValues;
import com.raltatia.datacollection.measurements.device.LocationValues;
import com.raltatia.datacollection.measurements.device.OrientationMeasurement;
import com.raltatia.datacollection.measurements.device.PermissionMeasurement;
import com.raltatia.datacollection.measurements.device.PressureMeasurement;
import com.raltatia.datacollection.measurements.device.PublicIpData;
import com.raltatia.datacollection.measurements.device.ReportProblemMeasurement;
import com.raltatia.datacollection.measurements.device.ScreenStateCollector;
import com.raltatia.datacollection.measurements.device.SensorFeed;
import com.raltatia.datacollection.measurements.device.ServiceStateCollector;
import com.raltatia.datacollection.measurements.device.SignalStrengthCollector;
import com.raltatia.datacollection.measurements.device.SignificantMotionCollector;
import com.raltatia.datacollection.measurements.device.SimInfoMeasurement;
import com.raltatia.datacollection.measurements.device.StepDetector;
import com.raltatia.datacollection.measurements.device.TemperatureSensor;
import com.raltatia.datacollection.measurements.device.TimeHolder;
import com.raltatia.datacollection.measurements.device.WifiConnectionStatus;
import com.raltatia.datacollection.measurements.device.WifiInfoCollector;
import com.raltatia.datacollection.measurements.device.WifiRecord;
import com.raltatia.datacollection.measurements.device.WifiStateTracker;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;
import com.raltatia.datacollection.schedules.Schedule;

import java.util.ArrayList;
import java.util.List;

public class CoreMeasurement extends DatabaseMeasurement implements MeasurementTask, Measurement {
    private static final String TAG = CoreMeasurement.class.getSimpleName();

    public static final String TABLE = "core";
    public static final String REPORT_TABLE = "report";
    public static final String WIFISCAN_TABLE = "wifiscan";
    public static final String CELLSCAN_TABLE = "cellscan";

    /** The tasks whose results join the core row. */
    private static final MeasurementType[] TASKS = {
            MeasurementType.BATTERY, MeasurementType.CURRENT_CELL_LOC, MeasurementType.DATA_USAGE,
            MeasurementType.LOCATION, MeasurementType.PUBLIC_IP
    };

    private final List<MeasurementTask> tasks = new ArrayList<>();
    private final List<Measurement> readings = new ArrayList<>();

    public CoreMeasurement() {
        super(TABLE);
    }

    public CoreMeasurement(String tableName) {
        super(tableName);
    }

    /** The columns every stored row starts with. */
    public enum CoreField implements FieldKey {
        NAME(3000000, String.class);

        private final int version;
        private final Class valueClass;

        CoreField(int version, Class valueClass) {
            this.version = version;
            this.valueClass = valueClass;
        }

        /** Lower case: scan records put their run's name under "name" themselves. */
        @Override
        public String getName() {
            return name().toLowerCase();
        }

        @Override
        public Class getValueClass() {
            return valueClass;
        }

        @Override
        public int getVersion() {
            return version;
        }
    }

    /** Puts the run's name and start time. */
    public static ContentValues putCoreValues(ContentValues values, MeasurementContext context) {
        values.put(CoreField.NAME.getName(), context == null ? null : context.getName());
        TimeHolder time = new TimeHolder();
        time.setTime(context == null ? System.currentTimeMillis() : context.getTimestamp());
        return time.fillValues(values);
    }

    public static FieldKey[][] rowKeys() {
        return new FieldKey[][]{CoreField.values(), TimeHolder.TimeField.values(),
                BatteryInfo.BatteryField.values(), CellInfoMeasurementResult.CellInfoField.values(),
                DataUsageCounter.DataUsageField.values(), AppTrafficMeasurement.AppTrafficField.values(),
                LocationValues.LocationValueType.values(), PublicIpData.PublicIpColumn.values(),
                PermissionMeasurement.PermissionColumn.values(), SimInfoMeasurement.SimInfoField.values(),
                WifiInfoCollector.WifiField.values(), ServiceStateCollector.ServiceStateField.values(),
                SignalStrengthCollector.SignalStrengthField.values(),
                WifiConnectionStatus.ConnectionTypeField.values(),
                ScreenStateCollector.ScreenStateField.values(), WifiStateTracker.WifiStateField.values(),
                CallEventInfo.CallEventField.values(), HumiditySensor.HumidityField.values(),
                LightSensorValues.LightValueType.values(), PressureMeasurement.PressureColumn.values(),
                TemperatureSensor.TemperatureField.values(), StepDetector.StepField.values(),
                SignificantMotionCollector.SignificantMotionField.values(),
                OrientationMeasurement.OrientationColumn.values()};
    }

    public static FieldKey[][] reportKeys() {
        return new FieldKey[][]{CoreField.values(), TimeHolder.TimeField.values(),
                ReportProblemMeasurement.ReportColumn.values()};
    }

    public static FieldKey[][] wifiScanKeys() {
        return new FieldKey[][]{CoreField.values(), WifiRecord.WifiField.values()};
    }

    public static FieldKey[][] cellScanKeys() {
        return new FieldKey[][]{CoreField.values(), CellRecord.CellField.values()};
    }

    @Override
    public void start(MeasurementContext context) {
        // a routine runs the same context, and so the same object, at each of its periods
        tasks.clear();
        readings.clear();
        SensorFeed.start(AppContext.context);
        for (MeasurementType type : TASKS) {
            MeasurementTask task = (MeasurementTask) type.getMeasurement();
            task.start(context);
            tasks.add(task);
        }
        Context ctx = AppContext.context;
        TelephonyManager telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        readings.add(new PermissionMeasurement());
        readings.add(new SimInfoMeasurement((SubscriptionManager)
                ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE), telephony));
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        readings.add(new WifiInfoCollector(wifi, context));
        // the screen and Wi-Fi state holders take the device's state at each run
        WifiStateTracker.getInstance().setWifiOn(wifi.isWifiEnabled());
        ScreenStateCollector.getInstance().setScreenOn(
                ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isInteractive());
        ScreenStateCollector.getInstance().setScreenLocked(
                ((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        WifiConnectionStatus connection = new WifiConnectionStatus();
        NetworkInfo network = ((ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connection.setConnectionType(network == null ? -1 : network.getType());
        readings.add(connection);
        try {
            ServiceStateCollector service = new ServiceStateCollector();
            service.setServiceState(telephony.getServiceState());
            readings.add(service);
            SignalStrengthCollector signal = new SignalStrengthCollector();
            signal.updateSignal(telephony.getSignalStrength(), telephony);
            readings.add(signal);
        } catch (SecurityException e) {
            Logger.warn(TAG, "no phone state permission", e);
        }
        readings.add(ScreenStateCollector.getInstance());
        readings.add(WifiStateTracker.getInstance());
        readings.add(CallEventInfo.getInstance());
        readings.add(HumiditySensor.getInstance());
        readings.add(LightSensorValues.getInstance());
        readings.add(PressureMeasurement.getInstance());
        readings.add(TemperatureSensor.getInstance());
        readings.add(StepDetector.getInstance());
        readings.add(SignificantMotionCollector.getInstance());
        readings.add(SensorFeed.getOrientation());
    }

    @Override
    public Measurement getResult() {
        return this;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE;
    }

    @Override
    public int getTimeout() {
        int timeout = 0;
        for (MeasurementTask task : tasks) {
            timeout = Math.max(timeout, task.getTimeout());
        }
        return timeout;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (MeasurementTask task : tasks) {
            Measurement result = task.getResult();
            if (result != null) {
                result.fillValues(values);
            }
        }
        for (Measurement reading : readings) {
            reading.fillValues(values);
        }
        return values;
    }

    @Override
    public Schedule getSchedule() {
        return null;
    }
}
