/*
 * Holds the settings of a PERIODIC schedule for one routine: its interval and tolerance in
 * milliseconds and the routine's name. The fields are final and set once. The constructor fixes
 * the inherited type to PERIODIC, and ScheduleCondition relies on that type to cast a schedule to
 * this class.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class PeriodicSchedule extends RoutineSchedule {
    private final long intervalMillis;
    private final long toleranceMillis;
    private final String routineName;

    public PeriodicSchedule(String routineName, long intervalMillis,
                            long toleranceMillis) {
        this.type = ScheduleType.PERIODIC;
        this.intervalMillis = intervalMillis;
        this.toleranceMillis = toleranceMillis;
        this.routineName = routineName;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public long getToleranceMillis() {
        return toleranceMillis;
    }

    public String getRoutineName() {
        return routineName;
    }
}
