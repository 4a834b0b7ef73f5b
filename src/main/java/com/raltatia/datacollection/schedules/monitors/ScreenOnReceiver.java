/*
 * Reports SCREEN_ON on the screen turning on.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class ScreenOnReceiver extends MonitorReceiver {
    public ScreenOnReceiver() {
        super(ScheduleType.SCREEN_ON, Intent.ACTION_SCREEN_ON);
    }

    public static ScreenOnReceiver getInstance() {
        return instance(ScreenOnReceiver.class);
    }
}
