package com.raltatia.datacollection.measurements.device;

/** Takes the readings of the pressure or temperature sensor; each holder keeps its own. */
public interface PressureSink {
    default void setPressure(float pressure) {
    }

    default void setPressureAccuracy(float accuracy) {
    }

    default void setTemperature(float temperature) {
    }

    default void setTemperatureAccuracy(float accuracy) {
    }
}
