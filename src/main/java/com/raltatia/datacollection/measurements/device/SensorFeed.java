/*
 * Hands the readings of the environment and motion sensors (and the orientation from the rotation
 * vector) to their holders, whose values each core row then carries. start registers it once;
 * sensors the device lacks are left out.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.SystemClock;

public class SensorFeed extends TriggerEventListener implements SensorEventListener {
    private static final int[] SENSORS = {Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_LIGHT,
            Sensor.TYPE_PRESSURE, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_STEP_DETECTOR,
            Sensor.TYPE_ROTATION_VECTOR};

    private static SensorFeed instance;
    private static SensorManager registeredWith;
    private static final OrientationMeasurement orientation = new OrientationMeasurement();

    /** When listening began, in the sensor events' clock (ns since boot). */
    private final long startNanos = SystemClock.elapsedRealtimeNanos();

    public static synchronized void start(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager == null || manager == registeredWith) {
            return;
        }
        registeredWith = manager;
        instance = new SensorFeed();
        for (int type : SENSORS) {
            Sensor sensor = manager.getDefaultSensor(type);
            if (sensor != null) {
                manager.registerListener(instance, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        Sensor motion = manager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        if (motion != null) {
            manager.requestTriggerSensor(instance, motion);
        }
    }

    /** The device's last azimuth, pitch and roll. */
    public static OrientationMeasurement getOrientation() {
        return orientation;
    }

    private long millisSinceStart(long eventNanos) {
        return (eventNanos - startNanos) / 1000000L;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float value = event.values[0];
        switch (event.sensor.getType()) {
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                HumiditySensor.getInstance().setHumidity(value);
                break;
            case Sensor.TYPE_LIGHT:
                LightSensorValues.getInstance().setLight(value);
                break;
            case Sensor.TYPE_PRESSURE:
                PressureMeasurement.getInstance().setPressure(value);
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                TemperatureSensor.getInstance().setTemperature(value);
                break;
            case Sensor.TYPE_STEP_DETECTOR:
                StepDetector.getInstance().setStepOccurred(true);
                StepDetector.getInstance().setStepDetectDuration(millisSinceStart(event.timestamp));
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                float[] rotation = new float[9];
                SensorManager.getRotationMatrixFromVector(rotation, event.values);
                orientation.setValues(SensorManager.getOrientation(rotation, new float[3]));
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        switch (sensor.getType()) {
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                HumiditySensor.getInstance().setHumidityAccuracy(accuracy);
                break;
            case Sensor.TYPE_LIGHT:
                LightSensorValues.getInstance().setLightAcc(accuracy);
                break;
            case Sensor.TYPE_PRESSURE:
                PressureMeasurement.getInstance().setPressureAccuracy(accuracy);
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                TemperatureSensor.getInstance().setTemperatureAccuracy(accuracy);
                break;
        }
    }

    /** Significant motion fires once; it is asked for again after each event. */
    @Override
    public void onTrigger(TriggerEvent event) {
        SignificantMotionCollector.getInstance().setOccurred(true);
        SignificantMotionCollector.getInstance().setDetectDuration(millisSinceStart(event.timestamp));
        registeredWith.requestTriggerSensor(this, event.sensor);
    }
}
