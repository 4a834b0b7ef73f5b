package com.raltatia.datacollection.measurements.device;

/** Takes the step detector's events. */
public interface StepSink {
    void setStepOccurred(boolean stepOccurred);

    void setStepDetectDuration(long stepDetectDuration);
}
