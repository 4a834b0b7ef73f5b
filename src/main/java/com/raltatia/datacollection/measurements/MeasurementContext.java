/*
 * One run of a measurement: its name, type, the schedule event that triggered it (null for a
 * manual run), whether its results are stored, and the time it started.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.ndt.TestEventListener;
import com.raltatia.datacollection.schedules.Schedule;

public class MeasurementContext {

    private static MeasurementContext current;

    private final String name;
    private final MeasurementType type;
    private final Schedule trigger;
    private final boolean saveResults;
    private long startTime = -1L;
    private Object measurement;
    /** Hears each stage of a speed test run for this context. */
    private TestEventListener testEventListener;

    public MeasurementContext(String name, MeasurementType type, Schedule trigger,
            boolean saveResults) {
        this.name = name;
        this.type = type;
        this.trigger = trigger;
        this.saveResults = saveResults;
    }

    public static MeasurementContext getCurrent() {
        return current;
    }

    static void setCurrent(MeasurementContext context) {
        current = context;
    }

    public String getName() {
        return name;
    }

    public MeasurementType getType() {
        return type;
    }

    public Schedule getTrigger() {
        return trigger;
    }

    public boolean shouldSaveResults() {
        return saveResults;
    }

    public String getSourceId() {
        return name;
    }

    /** Results are read after the task's delay only when they are stored. */
    public boolean hasDelay() {
        return saveResults;
    }

    public long getTimestamp() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** This run's measurement object, made on first use from the type. */
    public synchronized Object getMeasurement() {
        if (measurement == null && type != null) {
            measurement = type.getMeasurement();
        }
        return measurement;
    }

    public void setTestEventListener(TestEventListener testEventListener) {
        this.testEventListener = testEventListener;
    }

    public TestEventListener getTestEventListener() {
        return testEventListener;
    }
}
