package com.raltatia.datacollection.measurements.triggers;

import java.util.List;

/** Told of the records that a scan found. */
public interface ResultListener {
    void onResults(List<Measurement> results);
}
