/*
 * The registry of measurement types. Each type names the class of its measurement object;
 * execute runs the measurement of a context and, when the context saves results, reads the
 * result once the task's timeout has passed and stores it (a speed test stores its own row as it
 * ends).
 */
package com.raltatia.datacollection.measurements;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.base.DatabaseMeasurement;
import com.raltatia.datacollection.measurements.device.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.device.LocationMeasurement;
import com.raltatia.datacollection.measurements.device.DataUsageMeasurement;
import com.raltatia.datacollection.measurements.device.WifiScanner;
import com.raltatia.datacollection.measurements.device.CellScanMeasurement;
import com.raltatia.datacollection.measurements.device.CellInfoMeasurement;
import com.raltatia.datacollection.measurements.device.BatteryMeasurement;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.triggers.ContinuousMeasurement;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;
import com.raltatia.datacollection.sending.SendConditions;
import com.raltatia.datacollection.sending.SendSingleDb;

public enum MeasurementType {
    EMPTY(null),
    DAILY(null),
    CORE(CoreMeasurement.class, CoreMeasurement.TABLE),
    CORE_SESSION(null),
    CORE_X_REPORT(DatabaseMeasurement.class, CoreMeasurement.REPORT_TABLE),
    CORE_X_WIFISCAN(DatabaseMeasurement.class, CoreMeasurement.WIFISCAN_TABLE),
    CORE_X_SPEED(DatabaseMeasurement.class, SpeedMeasurementResult.TABLE),
    SPEED(SpeedMeasurement.class),
    BATTERY(BatteryMeasurement.class),
    CURRENT_CELL_LOC(CellInfoMeasurement.class),
    CELL_SCAN(CellScanMeasurement.class),
    WIFI_SCAN(WifiScanner.class),
    DATA_USAGE(DataUsageMeasurement.class),
    LOCATION(LocationMeasurement.class),
    PUBLIC_IP(PublicIpMeasurement.class),
    SCREEN_ON_OFF(null),
    WIFI_ON_OFF(null),
    WIFI_CONNECTED(null),
    POWER_ON_OFF(null),
    DEVICE_ON_OFF(null),
    CALL_IN_OUT(null),
    CHECK_HAS_RECENT_LOCATION(null);

    private static final String TAG = MeasurementType.class.getSimpleName();
    private static final Handler RESULTS = new Handler(Looper.getMainLooper());

    private final Class<?> measurementClass;
    /** The table that holds this type's rows, for types stored in one. */
    private final String tableName;
    private MeasurementContext context;

    MeasurementType(Class<?> measurementClass) {
        this(measurementClass, null);
    }

    MeasurementType(Class<?> measurementClass, String tableName) {
        this.measurementClass = measurementClass;
        this.tableName = tableName;
    }

    public Class<?> getMeasurementClass() {
        return measurementClass;
    }

    /** A new measurement object of this type (given its table, if any), or null for none. */
    public Object getMeasurement() {
        if (measurementClass == null) {
            return null;
        }
        try {
            return tableName == null ? measurementClass.newInstance()
                    : measurementClass.getConstructor(String.class).newInstance(tableName);
        } catch (ReflectiveOperationException e) {
            Logger.logException(TAG, e, "cannot create ", measurementClass);
            return null;
        }
    }

    public void setContext(MeasurementContext context) {
        this.context = context;
    }

    public MeasurementContext getContext() {
        return context;
    }

    public static void execute(final MeasurementContext ctx) {
        MeasurementContext.setCurrent(ctx);
        if (ctx.getTimestamp() < 0) {
            ctx.setStartTime(System.currentTimeMillis());
        }
        Object measurement = ctx.getMeasurement();
        if (!(measurement instanceof MeasurementTask)) {
            Logger.warn(TAG, "nothing to run for ", ctx.getName(), " ", ctx.getType());
            return;
        }
        final MeasurementTask task = (MeasurementTask) measurement;
        task.start(ctx);
        if (ctx.shouldSaveResults() && !(task instanceof SpeedMeasurement)) {
            // the context is the token, so that stopMeasurement can drop a read still pending
            RESULTS.postAtTime(new Runnable() {
                @Override
                public void run() {
                    store(ctx, task.getResult());
                }
            }, ctx, SystemClock.uptimeMillis() + task.getTimeout());
        }
    }

    /** Drops the context's pending result and stops the monitors of a continuous measurement. */
    public static void stopMeasurement(MeasurementContext ctx) {
        Logger.info(TAG, "stop ", ctx.getName());
        RESULTS.removeCallbacksAndMessages(ctx);
        Object measurement = ctx.getMeasurement();
        if (measurement instanceof ContinuousMeasurement) {
            for (ContinuousMonitor monitor : ((ContinuousMeasurement) measurement).getMonitors()) {
                monitor.stop();
            }
        }
    }

    /**
     * Stores a result in the table of the context's type (or of the type its task stores, as the
     * speed test's core and speed row), or in the core table.
     */
    static void store(MeasurementContext ctx, Measurement result) {
        if (result == null) {
            return;
        }
        MeasurementType type = ctx.getType();
        Object measurement = ctx.getMeasurement();
        if (measurement instanceof MeasurementTask && ((MeasurementTask) measurement).getType() != type) {
            type = ((MeasurementTask) measurement).getType();
            measurement = type.getMeasurement();
        }
        DatabaseMeasurement table = measurement instanceof DatabaseMeasurement
                ? (DatabaseMeasurement) measurement : new DatabaseMeasurement(CoreMeasurement.TABLE);
        table.insert(ctx, result);
        // a problem report or a speed test goes out at once, not with the next scheduled send
        if (SendConditions.isImmediateType(type)) {
            new SendSingleDb.SendSingleDbTask(type, table, table.getDatabase(),
                    SendSingleDb.SendMode.IMMEDIATE).execute();
        }
    }

    /** The suffixes of a session's START and END columns. */
    public enum ColumnSuffix {
        START("_START"), END("_END");

        private final String suffix;

        ColumnSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
    }
}
