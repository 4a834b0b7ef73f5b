/*
 * A listener that a continuous measurement keeps running between readings: start begins
 * listening, stop ends it. RoutineManager stops the monitors of interrupted routines and starts
 * them again when the routines resume.
 */
package com.raltatia.datacollection.measurements.continuous;

public interface ContinuousMonitor {
    void start();

    void stop();
}
