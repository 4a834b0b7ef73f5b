/*
 * Stores a measurement that was taken outside a task, such as a problem report made on a screen,
 * as a row of its context's table.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.triggers.Measurement;

public class MeasurementRecorder {
    private final Measurement measurement;

    public MeasurementRecorder(Measurement measurement) {
        this.measurement = measurement;
    }

    public void record(MeasurementContext context) {
        if (context.getTimestamp() < 0) {
            context.setStartTime(System.currentTimeMillis());
        }
        if (context.shouldSaveResults()) {
            MeasurementType.store(context, measurement);
        }
    }
}
