/*
 * Reports SCREEN_OFF on the screen turning off.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class ScreenOffReceiver extends MonitorReceiver {
    public ScreenOffReceiver() {
        super(ScheduleType.SCREEN_OFF, Intent.ACTION_SCREEN_OFF);
    }

    public static ScreenOffReceiver getInstance() {
        return instance(ScreenOffReceiver.class);
    }
}
