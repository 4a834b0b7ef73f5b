/*
 * Told once a speed test has run all its stages (or its latency stage failed).
 */
package com.raltatia.datacollection.measurements.ndt;

public interface CompletionListener {
    void onComplete();
}
