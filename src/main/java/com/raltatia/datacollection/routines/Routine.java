/*
 * A named routine: the schedules that run it (a PeriodicSchedule runs it by name), the events
 * that must pertain before it runs, and its measurements. A measurement whose trigger is a
 * monitored event runs whenever that event arrives.
 */
package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.schedules.RoutineSchedule;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.List;

public class Routine {
    private final String name;
    private final List<RoutineSchedule> schedules;
    private final List<ScheduleType> events;
    private final List<MeasurementContext> measurements;

    public Routine(String name, List<RoutineSchedule> schedules, List<ScheduleType> events,
                   List<MeasurementContext> measurements) {
        this.name = name;
        this.schedules = schedules;
        this.events = events;
        this.measurements = measurements;
    }

    public String getName() {
        return name;
    }

    public List<RoutineSchedule> getSchedules() {
        return schedules;
    }

    public List<ScheduleType> getEvents() {
        return events;
    }

    public List<MeasurementContext> getMeasurements() {
        return measurements;
    }
}
