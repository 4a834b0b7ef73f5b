/*
 * Measures data usage over a fixed window. start takes opening snapshots with an
 * AppTrafficMeasurement and a DataUsageCounter, then posts a delayed task that takes their closing
 * snapshots after the configured interval. getResult wraps both objects into one Measurement: the
 * traffic collector fills the row first and the counter second, and the counter supplies the
 * schedule. Calling the result's methods before start fails on the still-null fields.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;
import android.os.Handler;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;
import com.raltatia.datacollection.schedules.Schedule;

public class DataUsageMeasurement implements MeasurementTask {
    private static final String TAG = DataUsageMeasurement.class.getSimpleName();

    // Delay between the start and the end snapshot
    private static final int delay = Config.getTargetDtDeltaInterval();

    private AppTrafficMeasurement collector;

    private DataUsageCounter measurement;

    @Override
    public void start(MeasurementContext context) {

        collector = new AppTrafficMeasurement();
        collector.takeStartSnapshot();
        this.measurement = new DataUsageCounter();
        this.measurement.captureBaseline();

        // The Handler binds to the calling thread's Looper, so start must run on a thread that has
        // one. The runnable reads both fields when it fires, so the closing snapshots go to the
        // objects stored by the most recent start.
        Handler h = new Handler();
        h.postDelayed(new Runnable(){
            public void run(){
                collector.takeEndSnapshot();
                DataUsageMeasurement.this.measurement.captureCurrent();
            }
        }, delay);

    }

    /** The interface counters of the device and the traffic of the busiest app, in one row. */
    @Override
    public Measurement getResult() {
        return new Measurement() {
            @Override
            public ContentValues fillValues(ContentValues values) {
                return measurement.fillValues(collector.fillValues(values));
            }

            @Override
            public Schedule getSchedule() {
                return measurement.getSchedule();
            }
        };
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.DATA_USAGE;
    }

    @Override
    public int getTimeout() {
        // Adds 100 to the snapshot delay so the delayed end snapshot has a margin to run before
        // the task times out.
        return delay + 100;
    }
}
