/*
 * A measurement that is run: start begins a reading for a context, and getTimeout milliseconds
 * later getResult gives what it found.
 */
package com.raltatia.datacollection.measurements.triggers;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;

public interface MeasurementTask {
    void start(MeasurementContext context);

    Measurement getResult();

    MeasurementType getType();

    int getTimeout();
}
