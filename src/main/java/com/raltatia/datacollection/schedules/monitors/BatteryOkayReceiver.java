/*
 * Reports BATTERY_OKAY on the battery being okay again after low.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class BatteryOkayReceiver extends MonitorReceiver {
    public BatteryOkayReceiver() {
        super(ScheduleType.BATTERY_OKAY, Intent.ACTION_BATTERY_OKAY);
    }

    public static BatteryOkayReceiver getInstance() {
        return instance(BatteryOkayReceiver.class);
    }
}
