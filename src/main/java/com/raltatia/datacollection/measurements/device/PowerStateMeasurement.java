/*
 * Reuses the battery readings of BatteryInfo but derives the schedule from the plug state: a
 * plugged value of zero gives POWER_DISCONNECTED, and any other value gives POWER_CONNECTED.
 */
package com.raltatia.datacollection.measurements.device;

import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class PowerStateMeasurement extends BatteryInfo {

    @Override
    public ScheduleType getSchedule() {
        return (plugged == 0) ? ScheduleType.POWER_DISCONNECTED : ScheduleType.POWER_CONNECTED;
    }
}
