package com.raltatia.datacollection.measurements.device;

/** Takes the significant motion sensor's events. */
public interface SignificantMotionListener {
    void setOccurred(boolean occurred);

    void setDetectDuration(long detectDuration);
}
