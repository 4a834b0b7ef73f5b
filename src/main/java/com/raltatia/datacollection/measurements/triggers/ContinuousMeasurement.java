/*
 * A measurement that keeps monitors running between its readings.
 */
package com.raltatia.datacollection.measurements.triggers;

import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;

import java.util.List;

public interface ContinuousMeasurement {
    List<ContinuousMonitor> getMonitors();
}
