package com.raltatia.datacollection.measurements.device;

/** Takes the readings of the humidity or light sensor; each holder keeps its own. */
public interface HumiditySink {
    default void setHumidity(float humidity) {
    }

    default void setHumidityAccuracy(float accuracy) {
    }

    default void setLight(float light) {
    }

    default void setLightAcc(float accuracy) {
    }
}
