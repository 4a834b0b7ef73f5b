/*
 * Reports DEVICE_SHUTDOWN on the device shutting down.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class DeviceShutdownReceiver extends MonitorReceiver {
    public DeviceShutdownReceiver() {
        super(ScheduleType.DEVICE_SHUTDOWN, Intent.ACTION_SHUTDOWN);
    }

    public static DeviceShutdownReceiver getInstance() {
        return instance(DeviceShutdownReceiver.class);
    }
}
