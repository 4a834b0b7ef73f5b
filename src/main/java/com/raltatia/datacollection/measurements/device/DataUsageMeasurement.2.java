package com.raltatia.datacollection.measurements.device;

import android.os.Handler;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.Measurement;
import com.raltatia.datacollection.measurements.interfaces.MeasurementTask;

public class DataUsageMeasurement
        implements MeasurementTask {
    private static final String TAG = DataUsageMeasurement.class.getSimpleName();
    private static final int delayMs = Config.getDataUsageDelayMs();

    private DataUsageCounter measurement;

    @Override
    public void start(MeasurementContext context) {
        this.measurement = new DataUsageCounter();
        this.measurement.captureBaseline();
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                DataUsageMeasurement.this.measurement.captureCurrent();
            }
        }, delayMs);
    }

    @Override
    public Measurement getMeasurement() {
        return this.measurement;
    }

    @Override
    public MeasurementType.Type getType() {
        return MeasurementType.Type.DATA_USAGE;
    }

    @Override
    public int getTimeout() {
        return DataUsageMeasurement.delayMs + 100;
    }
}
