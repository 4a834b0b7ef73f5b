/*
 * A speed test with the device's core reading beside it: start runs the core
 * tasks and a SpeedTestManager for the context, whose TestEventListener hears each stage. The
 * completion listeners are told when the speed test ends; getResult then gives the row that joins
 * the core reading and the test's report. A context that saves results stores that row once, as
 * the test ends.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.ndt.CompletionListener;
import com.raltatia.datacollection.measurements.ndt.SpeedTestManager;
import com.raltatia.datacollection.measurements.ndt.TestReport;
import com.raltatia.datacollection.measurements.triggers.MeasurementTask;

import java.util.ArrayList;
import java.util.List;

public class SpeedMeasurement implements MeasurementTask {

    private final CoreMeasurement core = new CoreMeasurement();
    private final List<CompletionListener> completionListeners = new ArrayList<>();
    private SpeedTestManager speedTest;
    private MeasurementContext context;

    public void addCompletionListener(CompletionListener completionListener) {
        completionListeners.add(completionListener);
    }

    @Override
    public void start(final MeasurementContext context) {
        this.context = context;
        core.start(context);
        speedTest = new SpeedTestManager(context.getTestEventListener());
        for (CompletionListener completionListener : completionListeners) {
            speedTest.addCompletionListener(completionListener);
        }
        if (context.shouldSaveResults()) {
            speedTest.addCompletionListener(new CompletionListener() {
                @Override
                public void onComplete() {
                    MeasurementType.store(context, getResult());
                }
            });
        }
        speedTest.start(context);
    }

    @Override
    public SpeedMeasurementResult getResult() {
        return speedTest == null ? null
                : new SpeedMeasurementResult(context, core, (TestReport) speedTest.getResult());
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_SPEED;
    }

    @Override
    public int getTimeout() {
        return speedTest.getTimeout();
    }
}
