/*
 * A schedule that a routine registers: its type says which event starts it. PeriodicSchedule is
 * the one kind with settings of its own.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public abstract class RoutineSchedule {
    public ScheduleType type;
}
