/*
 * Reports DEVICE_BOOT on the device having booted (the manifest also declares it, so a boot reaches it in a new process).
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class BootReceiver extends MonitorReceiver {
    public BootReceiver() {
        super(ScheduleType.DEVICE_BOOT, Intent.ACTION_BOOT_COMPLETED);
    }

    public static BootReceiver getInstance() {
        return instance(BootReceiver.class);
    }
}
