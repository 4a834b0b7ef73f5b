/*
 * The registry of measurement types. Each type names the class of its measurement object;
 * execute runs the measurement of a context and, when the context saves results, reads the
 * result once the task's timeout has passed and stores it.
 */
package com.raltatia.datacollection.measurements;

import android.os.Handler;
import android.os.Looper;

import com.raltatia.datacollection.d.Logger;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;

public enum MeasurementType {
    EMPTY(null),
    DAILY(null),
    CORE(null),
    CORE_SESSION(null),
    CORE_X_REPORT(null),
    CORE_X_WIFISCAN(null),
    CORE_X_SPEED(null),
    SPEED(null),
    BATTERY(null),
    CURRENT_CELL_LOC(null),
    CELL_SCAN(null),
    WIFI_SCAN(null),
    DATA_USAGE(null),
    LOCATION(null),
    PUBLIC_IP(null),
    SCREEN_ON_OFF(null),
    WIFI_ON_OFF(null),
    WIFI_CONNECTED(null),
    POWER_ON_OFF(null),
    DEVICE_ON_OFF(null),
    CALL_IN_OUT(null),
    CHECK_HAS_RECENT_LOCATION(null);

    private static final String TAG = MeasurementType.class.getSimpleName();

    private final Class<?> measurementClass;
    private MeasurementContext context;

    MeasurementType(Class<?> measurementClass) {
        this.measurementClass = measurementClass;
    }

    public Class<?> getMeasurementClass() {
        return measurementClass;
    }

    /** A new measurement object of this type, or null for a type without one. */
    public Object getMeasurement() {
        if (measurementClass == null) {
            return null;
        }
        try {
            return measurementClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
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
        if (ctx.shouldSaveResults()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    store(ctx, task.getResult());
                }
            }, task.getTimeout());
        }
    }

    public static void stopMeasurement(MeasurementContext ctx) {
        Logger.info(TAG, "stop ", ctx.getName());
    }

    static void store(MeasurementContext ctx, Measurement result) {
        Logger.debug(TAG, "result of ", ctx.getName(), ": ", result);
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
