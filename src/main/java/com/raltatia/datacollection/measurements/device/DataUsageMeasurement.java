package com.raltatia.datacollection.measurements.device;

import android.os.Handler;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.Measurement;
import com.raltatia.datacollection.measurements.interfaces.Measurement2;

public class DataUsageMeasurement implements Measurement2 {
    private static final String TAG = DataUsageMeasurement.class.getSimpleName();

    // Delay between the start and the end snapshot
    private static final int delay = Config.getDataUsageDelay();

    private AppTrafficMeasurement collector;

    @Override
    public void start(MeasurementContext context) {

        collector = new AppTrafficMeasurement();
        collector.takeStartSnapshot();

        Handler h = new Handler();
        h.postDelayed(new Runnable(){
            public void run(){
                collector.takeEndSnapshot();
            }
        }, delay);

    }

    @Override
    public Measurement getResult() {
        return collector;
    }

    @Override
    public MeasurementType.Kind getType() {
        return MeasurementType.Kind.DATA_USAGE;
    }

    @Override
    public int getTimeoutMs() {
        return delay + 100;
    }
}
