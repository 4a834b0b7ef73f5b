/*
 * Reports SIGNIFICANT_MOTION from the significant-motion trigger sensor. A trigger sensor fires
 * once per request, so each trigger requests the next while the monitor is started. A device
 * without the sensor never reports it.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class SignificantMotionReceiver extends MonitorReceiver {
    private final TriggerEventListener listener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            report(null);
            request();
        }
    };

    public SignificantMotionReceiver() {
        super(ScheduleType.SIGNIFICANT_MOTION, null);
    }

    public static SignificantMotionReceiver getInstance() {
        return instance(SignificantMotionReceiver.class);
    }

    private static SensorManager sensors() {
        return (SensorManager) AppContext.context.getSystemService(Context.SENSOR_SERVICE);
    }

    private synchronized void request() {
        Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        if (sensor != null && isStarted()) {
            sensors().requestTriggerSensor(listener, sensor);
        }
    }

    @Override
    public synchronized void start() {
        super.start();
        request();
    }

    @Override
    public synchronized void stop() {
        super.stop();
        sensors().cancelTriggerSensor(listener, null);
    }
}
