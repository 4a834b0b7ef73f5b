/*
 * Marker interface that extends EventMeasurement and adds no members.
 */
package com.raltatia.datacollection.measurements.triggers;

public interface ContinuousEventMeasurement extends EventMeasurement {

}
