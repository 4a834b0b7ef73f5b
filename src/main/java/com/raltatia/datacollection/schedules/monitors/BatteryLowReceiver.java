/*
 * Reports BATTERY_LOW on the battery getting low.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class BatteryLowReceiver extends MonitorReceiver {
    public BatteryLowReceiver() {
        super(ScheduleType.BATTERY_LOW, Intent.ACTION_BATTERY_LOW);
    }

    public static BatteryLowReceiver getInstance() {
        return instance(BatteryLowReceiver.class);
    }
}
