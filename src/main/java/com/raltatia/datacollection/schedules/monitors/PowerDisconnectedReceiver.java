/*
 * Reports POWER_DISCONNECTED on external power being disconnected.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class PowerDisconnectedReceiver extends MonitorReceiver {
    public PowerDisconnectedReceiver() {
        super(ScheduleType.POWER_DISCONNECTED, Intent.ACTION_POWER_DISCONNECTED);
    }

    public static PowerDisconnectedReceiver getInstance() {
        return instance(PowerDisconnectedReceiver.class);
    }
}
