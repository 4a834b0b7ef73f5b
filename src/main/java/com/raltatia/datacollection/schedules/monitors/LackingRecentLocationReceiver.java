/*
 * Reports LACKS_RECENT_LOCATION on no location being known at a location reading; Monitors.refresh reports it, as there is
 * no broadcast for it.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class LackingRecentLocationReceiver extends MonitorReceiver {
    public LackingRecentLocationReceiver() {
        super(ScheduleType.LACKS_RECENT_LOCATION, null);
    }

    public static LackingRecentLocationReceiver getInstance() {
        return instance(LackingRecentLocationReceiver.class);
    }
}
