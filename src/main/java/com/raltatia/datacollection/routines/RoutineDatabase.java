/*
 * The routines that RoutineManager looks up, with the state it keeps on them: the events each
 * routine waits for, whether it was handled, and whether it is interrupted. Routines live in
 * memory: DataCollectionManager registers them at each start of the app, before events arrive.
 * A routine that depends on an event is interrupted by the event's complement (its schedules are
 * cancelled and its measurements stopped) and resumed by the event, which starts its schedules.
 */
package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.triggers.ContinuousMeasurement;
import com.raltatia.datacollection.schedules.RoutineSchedule;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoutineDatabase {
    public static final String ROUTINE_NAME_EXTRA = "routine_name";

    public enum RoutineStatus {
        NOT_INTERRUPTED, INTERRUPTED
    }

    /** Whether an event interrupted routines (stop their monitors) or resumed some. */
    public static class InterruptState {
        private final boolean stops;
        private final boolean resumes;

        InterruptState(boolean stops, boolean resumes) {
            this.stops = stops;
            this.resumes = resumes;
        }

        public Boolean stopsMonitors() {
            return stops;
        }

        public Boolean resumesMonitors() {
            return resumes;
        }
    }

    private static RoutineDatabase instance;

    private final Map<String, Routine> routines = new LinkedHashMap<>();
    private final Map<String, Set<ScheduleType>> waiting = new HashMap<>();
    private final Set<String> handled = new HashSet<>();
    private final Set<String> interrupted = new HashSet<>();
    private final List<Routine> lastInterrupted = new ArrayList<>();
    private final List<Routine> lastResumed = new ArrayList<>();

    public static synchronized RoutineDatabase getInstance() {
        if (instance == null) {
            instance = new RoutineDatabase();
        }
        return instance;
    }

    public synchronized void saveRoutine(Routine routine) {
        deleteRoutine(routine.getName());
        routines.put(routine.getName(), routine);
    }

    public synchronized void deleteRoutine(String routineName) {
        routines.remove(routineName);
        waiting.remove(routineName);
        handled.remove(routineName);
        interrupted.remove(routineName);
    }

    public synchronized Set<String> getRoutineNames() {
        return new HashSet<>(routines.keySet());
    }

    public synchronized List<RoutineSchedule> getSchedulesForRoutine(String routineName) {
        Routine routine = routines.get(routineName);
        return routine == null ? new ArrayList<RoutineSchedule>()
            : new ArrayList<>(routine.getSchedules());
    }

    public synchronized List<ScheduleType> getEventsForRoutine(String routineName) {
        Routine routine = routines.get(routineName);
        return routine == null ? new ArrayList<ScheduleType>()
            : new ArrayList<>(routine.getEvents());
    }

    public synchronized List<MeasurementContext> getMeasurementsForRoutine(String routineName) {
        Routine routine = routines.get(routineName);
        return routine == null ? new ArrayList<MeasurementContext>()
            : new ArrayList<>(routine.getMeasurements());
    }

    /** The measurements triggered by the event; periodic ones run by routine name instead. */
    public synchronized List<MeasurementContext> getMeasurementsForEvent(ScheduleType event) {
        List<MeasurementContext> measurements = new ArrayList<>();
        for (Routine routine : routines.values()) {
            for (MeasurementContext measurement : routine.getMeasurements()) {
                if (event != ScheduleType.PERIODIC && measurement.getTrigger() == event) {
                    measurements.add(measurement);
                }
            }
        }
        return measurements;
    }

    /** The events to watch: those the measurements are triggered by and those routines need. */
    public synchronized List<ScheduleType> getAllEvents() {
        Set<ScheduleType> events = new LinkedHashSet<>();
        for (Routine routine : routines.values()) {
            for (MeasurementContext measurement : routine.getMeasurements()) {
                if (measurement.getTrigger() instanceof ScheduleType) {
                    events.add((ScheduleType) measurement.getTrigger());
                }
            }
            events.addAll(routine.getEvents());
        }
        return new ArrayList<>(events);
    }

    /**
     * The schedules to start after the event: a refresh starts those of every routine that is not
     * interrupted; another event those of the routines that depend on it.
     */
    public synchronized List<RoutineSchedule> getSchedulesForEvent(ScheduleType event) {
        List<RoutineSchedule> schedules = new ArrayList<>();
        for (Routine routine : routines.values()) {
            if (event == ScheduleType.REFRESH_BASE_ROUTINES
                ? !interrupted.contains(routine.getName()) : routine.getEvents().contains(event)) {
                schedules.addAll(routine.getSchedules());
            }
        }
        return schedules;
    }

    public synchronized Boolean getNeedsWait(ScheduleType event) {
        return !getRoutinesWaitingFor(event).isEmpty();
    }

    public synchronized List<String> getRoutinesWaitingFor(ScheduleType event) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Set<ScheduleType>> entry : waiting.entrySet()) {
            if (entry.getValue().contains(event)) {
                names.add(entry.getKey());
            }
        }
        return names;
    }

    public synchronized void updateEventStatus(String routineName, ScheduleType event,
                                               boolean waits) {
        Set<ScheduleType> events = waiting.get(routineName);
        if (events == null) {
            events = new HashSet<>();
            waiting.put(routineName, events);
        }
        if (waits) {
            events.add(event);
        } else {
            events.remove(event);
        }
    }

    public synchronized void markRoutineHandled(String routineName) {
        handled.add(routineName);
    }

    /** The routines named after an event that were not handled yet. */
    public synchronized List<String> getRefreshedEventNames() {
        List<String> names = new ArrayList<>();
        for (ScheduleType event : ScheduleType.values()) {
            if (routines.containsKey(event.name()) && !handled.contains(event.name())) {
                names.add(event.name());
            }
        }
        return names;
    }

    private static ScheduleType complementOf(ScheduleType event) {
        try {
            return event.getComplement();
        } catch (IllegalArgumentException noComplement) {
            return null;
        }
    }

    public synchronized Boolean hasInterruptingEvent(ScheduleType event) {
        for (Routine routine : routines.values()) {
            if (routine.getEvents().contains(event)
                || routine.getEvents().contains(complementOf(event))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Interrupts the routines that depend on the event's complement and resumes the interrupted
     * ones that depend on the event; the lists below then name them.
     */
    public synchronized InterruptState getInterruptState(ScheduleType event) {
        lastInterrupted.clear();
        lastResumed.clear();
        ScheduleType complement = complementOf(event);
        for (Routine routine : routines.values()) {
            boolean isInterrupted = interrupted.contains(routine.getName());
            if (!isInterrupted && complement != null
                && routine.getEvents().contains(complement)) {
                interrupted.add(routine.getName());
                lastInterrupted.add(routine);
            } else if (isInterrupted && routine.getEvents().contains(event)) {
                interrupted.remove(routine.getName());
                lastResumed.add(routine);
            }
        }
        return new InterruptState(!lastInterrupted.isEmpty(), !lastResumed.isEmpty());
    }

    /** The continuous measurements of the routines with this status. */
    public synchronized List<MeasurementContext> getMeasurementsWithStatus(RoutineStatus status) {
        List<MeasurementContext> measurements = new ArrayList<>();
        for (Routine routine : routines.values()) {
            boolean isInterrupted = interrupted.contains(routine.getName());
            if (isInterrupted == (status == RoutineStatus.INTERRUPTED)) {
                for (MeasurementContext measurement : routine.getMeasurements()) {
                    if (measurement.getMeasurement() instanceof ContinuousMeasurement) {
                        measurements.add(measurement);
                    }
                }
            }
        }
        return measurements;
    }

    public synchronized List<RoutineSchedule> getSchedulesToCancel() {
        List<RoutineSchedule> schedules = new ArrayList<>();
        for (Routine routine : lastInterrupted) {
            schedules.addAll(routine.getSchedules());
        }
        return schedules;
    }

    public synchronized List<MeasurementContext> getMeasurementsToStop() {
        List<MeasurementContext> measurements = new ArrayList<>();
        for (Routine routine : lastInterrupted) {
            measurements.addAll(routine.getMeasurements());
        }
        return measurements;
    }

    public synchronized List<RoutineSchedule> getSchedulesToStart() {
        List<RoutineSchedule> schedules = new ArrayList<>();
        for (Routine routine : lastResumed) {
            schedules.addAll(routine.getSchedules());
        }
        return schedules;
    }
}
