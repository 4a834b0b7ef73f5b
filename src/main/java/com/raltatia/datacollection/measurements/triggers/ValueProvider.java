package com.raltatia.datacollection.measurements.triggers;

/** Marks a measurement that reads each of its columns' values itself. */
public interface ValueProvider {
}
