/*
 * Reports HAS_RECENT_LOCATION on a location being known at a location reading; Monitors.refresh reports it, as there is
 * no broadcast for it.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class RecentLocationReceiver extends MonitorReceiver {
    public RecentLocationReceiver() {
        super(ScheduleType.HAS_RECENT_LOCATION, null);
    }

    public static RecentLocationReceiver getInstance() {
        return instance(RecentLocationReceiver.class);
    }
}
