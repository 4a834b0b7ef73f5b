/*
 * Told of each stage of a speed test as SpeedTestManager moves through it, with the report so far.
 */
package com.raltatia.datacollection.measurements.ndt;

public interface TestEventListener {
    void onStatusChanged(TestReport result, SpeedTestManager.TestStatus currentStatus);
}
