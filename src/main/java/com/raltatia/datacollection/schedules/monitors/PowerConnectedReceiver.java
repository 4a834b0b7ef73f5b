/*
 * Reports POWER_CONNECTED on external power being connected.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class PowerConnectedReceiver extends MonitorReceiver {
    public PowerConnectedReceiver() {
        super(ScheduleType.POWER_CONNECTED, Intent.ACTION_POWER_CONNECTED);
    }

    public static PowerConnectedReceiver getInstance() {
        return instance(PowerConnectedReceiver.class);
    }
}
