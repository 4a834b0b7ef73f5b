/*
 * Runs as an Android Service that turns schedule events into measurement work. Callers post an
 * event through triggerEvent, which writes it into one shared Intent and starts the service.
 * onStartCommand then passes the event to the synchronized handleEvent, which sends due data, runs
 * periodic routines, restarts monitors on a base-routine refresh, applies interruptions, runs the
 * event's measurements and starts its follow-up schedules. Routine, measurement and schedule
 * lookups come from RoutineDatabase and are held in static caches keyed by event or routine;
 * registerRoutine and removeRoutine invalidate them. A routine blocked on an ineligible event is
 * marked waiting and is re-run two seconds after that event arrives.
 */
package com.raltatia.datacollection.routines;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.triggers.ContinuousMeasurement;
import com.raltatia.datacollection.schedules.RoutineSchedule;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;
import com.raltatia.datacollection.sending.SendManager;
import com.raltatia.datacollection.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoutineManager extends Service {
    private static final String logTag = RoutineManager.class.getSimpleName();
    private static Set<Routine> routines = new HashSet<>();
    private static final Intent serviceIntent = new Intent(AppContext.context,
        RoutineManager.class);

    /**
     * Hands the event to the service instead of handling it on the caller's thread. For PERIODIC,
     * the routine name is copied from scheduleIntent so that handleEvent knows which routine to
     * run. Other events may pass a null scheduleIntent, as refreshBaseRoutines does.
     */
    public static void triggerEvent(ScheduleType event, Intent scheduleIntent) {
        if (AppContext.context == null) {
            Logger.error(logTag, "App context is null, this really shouldn't happen");
            return;
        }

        // Every call reuses the single static serviceIntent, so this overwrites the event stored
        // by the previous call.
        serviceIntent.putExtra("event_name", event);

        if (event == ScheduleType.PERIODIC) {
            String routineName = "";


            // If scheduleIntent is null, the NullPointerException is caught and logged, and the
            // default name is sent instead.
            try {
                routineName = scheduleIntent.getStringExtra(
                    RoutineDatabase.ROUTINE_NAME_EXTRA);
            } catch (NullPointerException e) {
                Logger.error(logTag, "Routine name must not be null for periodic routines");
            }

            serviceIntent.putExtra(RoutineDatabase.ROUTINE_NAME_EXTRA,
                routineName);
        }

        AppContext.context.startService(serviceIntent);
    }

    /**
     * Empties the per-event measurement, schedule, interrupt and wait caches and the per-routine
     * measurement and event caches, so the next lookups read RoutineDatabase again.
     */
    private static void clearCaches() {
        RoutineManager.measurementsByRoutineCache.clear();
        RoutineManager.measurementsByEventCache.clear();
        RoutineManager.schedulesByEventCache.clear();
        RoutineManager.interruptCache.clear();
        RoutineManager.needsWaitCache.clear();
        RoutineManager.eventsByRoutineCache.clear();
    }

    /**
     * Cancels the routine's schedules, then deletes the routine, then empties the caches that
     * may hold it.
     */
    public static void removeRoutine(String routineName) {
        List<RoutineSchedule> schedules =
            RoutineDatabase.getInstance().getSchedulesForRoutine(routineName);
        for (RoutineSchedule schedule : schedules) {
            ScheduleCondition.cancelSchedule(schedule);
        }

        RoutineDatabase.getInstance().deleteRoutine(routineName);

        clearCaches();
    }

    /**
     * Clearing the caches makes the next events read the new routine's measurements and schedules
     * from the database.
     */
    public static void registerRoutine(Routine routine) {
        RoutineDatabase.getInstance().saveRoutine(routine);
        clearCaches();
    }

    /**
     * Releases routines that runPeriodicMeasurement parked while they waited for this event.
     * Whether any routine waits on the event is cached per event, and a null answer from the
     * database counts as false. Each waiting routine's flag is cleared, then after 2000 ms each
     * routine goes back through runPeriodicMeasurement, which checks all of its dependent events
     * again.
     */
    private static void waitForEvents(final ScheduleType event) {
        Boolean needsWait = RoutineManager.needsWaitCache.get(event);
        if (needsWait == null) {
            needsWait = RoutineDatabase.getInstance().getNeedsWait(event);

            if (needsWait == null) {
                needsWait = false;
            }

            RoutineManager.needsWaitCache.put(event, needsWait);
            Logger.info(logTag, "getEventsToWaitFor had to use DB");
        }

        if (needsWait) {
            RoutineDatabase db = RoutineDatabase.getInstance();
            final List<String> routineNames = db.getRoutinesWaitingFor(event);

            for (String routineName : routineNames) {
                // If the delayed run finds an event still ineligible, runPeriodicMeasurement sets
                // this flag back to true.
                db.updateEventStatus(routineName, event, false);
            }

            Logger.info(logTag, "Found ", routineNames.size(),
                " waiting, will see if they are eligible to run");

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (String routineName : routineNames) {
                        runPeriodicMeasurement(routineName);
                    }
                }
            }, 2000L);
        }
    }

    /**
     * Runs every measurement tied to this event, after first arranging the delayed release of
     * routines waiting on it. The list is cached per event, so the same MeasurementContext objects
     * are executed again on each call.
     */
    private static void runMeasurementsForEvent(ScheduleType event) {
        waitForEvents(event);
        List<MeasurementContext> measurements =
            RoutineManager.measurementsByEventCache.get(event);
        if (measurements == null) {
            measurements =
                RoutineDatabase.getInstance().getMeasurementsForEvent(event);
            RoutineManager.measurementsByEventCache.put(event, measurements);
            Logger.info(logTag, "runMeasurementsForEvent could not use cache ", event);
        } else {
            Logger.info(logTag, "runMeasurementsForEvent used cache ", event);
        }

        // run a new measurement for the given event
        for (MeasurementContext measurement : measurements) {
            // The context object is shared across runs, so the start time is reset before each
            // execution.
            measurement.setStartTime(-1L);
            MeasurementType.execute(measurement);
        }
    }

    /**
     * Starts or stops the monitors of each measurement whose routine has the given status. Every
     * MeasurementContext returned is cast to ContinuousMeasurement, so the database must return
     * only continuous measurements here. Any status other than NOT_INTERRUPTED or INTERRUPTED
     * throws, but only once a monitor is reached.
     */
    private static void setContinuousMonitorsState(RoutineDatabase db,
                                                   RoutineDatabase.RoutineStatus status) {
        List<MeasurementContext> measurements = db.getMeasurementsWithStatus(status);
        for (MeasurementContext measurement : measurements) {
            List<ContinuousMonitor> monitors =
                ((ContinuousMeasurement) measurement.getMeasurement()).getMonitors();
            for (ContinuousMonitor monitor : monitors) {
                if (status == RoutineDatabase.RoutineStatus.NOT_INTERRUPTED) {
                    monitor.start();
                } else if (status == RoutineDatabase.RoutineStatus.INTERRUPTED) {
                    monitor.stop();
                } else {
                    throw new IllegalStateException("Status must be NOT_INTERRUPTED or " +
                        "INTERRUPTED for starting/stopping ContinuousMonitors");
                }
            }
        }
    }

    /**
     * Caches, per event, whether any routine waits for it; stored on first lookup and emptied by
     * clearCaches.
     */
    private static Map<ScheduleType, Boolean> needsWaitCache = new HashMap<>();
    /**
     * Per-event measurement, schedule and interrupt lookups, filled on first use and emptied by
     * clearCaches.
     */
    private static Map<ScheduleType, List<MeasurementContext>> measurementsByEventCache =
        new HashMap<>();
    private static Map<ScheduleType, List<RoutineSchedule>> schedulesByEventCache =
        new HashMap<>();
    private static Map<ScheduleType, Boolean> interruptCache = new HashMap<>();

    /**
     * Starts every schedule that follows this event, using the cached list when one is present. A
     * base-routine refresh first restarts the monitors of continuous measurements in routines that
     * are not interrupted.
     */
    private static void startSchedulesForEvent(ScheduleType event) {
        // start up the next schedule
        if (event == ScheduleType.REFRESH_BASE_ROUTINES) {
            RoutineDatabase db = RoutineDatabase.getInstance();
            setContinuousMonitorsState(db, RoutineDatabase.RoutineStatus.NOT_INTERRUPTED);
        }

        List<RoutineSchedule> schedules = RoutineManager.schedulesByEventCache.get(event);
        if (schedules == null) {
            schedules = RoutineDatabase.getInstance().getSchedulesForEvent(event);
            RoutineManager.schedulesByEventCache.put(event, schedules);
        }

        for (RoutineSchedule schedule : schedules) {
            ScheduleCondition.startSchedule(schedule);
        }
    }

    /**
     * Applies the interruptions this event causes. A per-event cache records whether the event
     * interrupts anything; if it does, InterruptState says whether to stop or resume continuous
     * monitors. Stopping also cancels the listed schedules, stops the listed measurements and
     * starts the replacement schedules, in that order. Both branches can run for one event, and
     * the stop steps come first.
     */
    private static void updateInterruptedRoutines(ScheduleType event) {
        Boolean needsInterrupt = RoutineManager.interruptCache.get(event);

        if (needsInterrupt == null) {
            needsInterrupt =
                RoutineDatabase.getInstance().hasInterruptingEvent(event);
            RoutineManager.interruptCache.put(event, needsInterrupt);
        }

        if (needsInterrupt) {
            // update possibly-interrupted routines (so we can check if this event interrupts them)
            RoutineDatabase db = RoutineDatabase.getInstance();
            RoutineDatabase.InterruptState state = db.getInterruptState(event);
            Boolean stopsMonitors = state.stopsMonitors();
            Boolean resumesMonitors = state.resumesMonitors();

            if (stopsMonitors) {
                setContinuousMonitorsState(db, RoutineDatabase.RoutineStatus.INTERRUPTED);

                // cancel the schedules to be cancelled
                List<RoutineSchedule> toCancel = db.getSchedulesToCancel();
                for (RoutineSchedule cancelled : toCancel) {
                    ScheduleCondition.cancelSchedule(cancelled);
                }

                // stop the measurements to be stopped
                List<MeasurementContext> measurements = db.getMeasurementsToStop();
                for (MeasurementContext measurement : measurements) {
                    MeasurementType.stopMeasurement(measurement);
                }

                // start the schedules to be started
                List<RoutineSchedule> toStart = db.getSchedulesToStart();
                for (RoutineSchedule started : toStart) {
                    ScheduleCondition.startSchedule(started);
                }
            }

            if (resumesMonitors) {
                setContinuousMonitorsState(db, RoutineDatabase.RoutineStatus.NOT_INTERRUPTED);
            }
        }
    }

    /**
     * Queues the refresh through the service; no schedule intent is needed because the event is
     * not PERIODIC.
     */
    public static void refreshBaseRoutines() {
        RoutineManager.triggerEvent(
            ScheduleCondition.ScheduleType.REFRESH_BASE_ROUTINES, null);
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * When Android restarts a sticky service it passes a null intent; the extra lookup then
     * throws, and the catch turns that into a base-routine refresh. On DEVICE_BOOT the refresh
     * runs first, so routines are restored before the boot event itself is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ScheduleType event;
        try {
            event =
                (ScheduleType) intent.getSerializableExtra("event_name");
        } catch (Exception e) {
            event = ScheduleType.REFRESH_BASE_ROUTINES;
        }
        if (event == ScheduleType.DEVICE_BOOT) {
            RoutineManager
                .handleEvent(ScheduleCondition.ScheduleType.REFRESH_BASE_ROUTINES, intent);
        }
        RoutineManager.handleEvent(event, intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * A routine named after a ScheduleType constant is marked handled when that event is eligible
     * in the current context. Other routine names are no event and are left alone.
     */
    private static void removeStaleRoutines() {
        RoutineDatabase db = RoutineDatabase.getInstance();
        Set<String> routineNames = db.getRoutineNames();

        for (String routineName : routineNames) {
            try {
                if (ScheduleCondition.isEventNameEligible(routineName)) {
                    db.markRoutineHandled(routineName);
                }
            } catch (IllegalArgumentException notAnEvent) {
                // a periodic routine's own name
            }
        }
    }

    /**
     * For each refreshed event name that is eligible now, marks it handled and starts the
     * schedules that follow that event.
     */
    private static void rerunRefreshedEvents() {
        RoutineDatabase db = RoutineDatabase.getInstance();
        List<String> eventNames = db.getRefreshedEventNames();

        for (String eventName : eventNames) {
            if (ScheduleCondition.isEventNameEligible(eventName)) {
                db.markRoutineHandled(eventName);
                ScheduleType event = ScheduleType.valueOf(eventName);
                RoutineManager.startSchedulesForEvent(event);
            }
        }
    }

    /**
     * Per-routine caches of dependent events and measurements, filled on first use and emptied by
     * clearCaches.
     */
    private static Map<String, List<ScheduleType>> eventsByRoutineCache =
        new HashMap<>();
    private static Map<String, List<MeasurementContext>> measurementsByRoutineCache =
        new HashMap<>();

    /**
     * Reads the database only on the first request for a given routine name.
     */
    private static List<ScheduleType> getEventsForRoutine(String routineName) {
        List<ScheduleType> events =
            RoutineManager.eventsByRoutineCache.get(routineName);
        if (events == null) {
            events =
                RoutineDatabase.getInstance().getEventsForRoutine(routineName);
            RoutineManager.eventsByRoutineCache.put(routineName, events);
        }
        return events;
    }

    /**
     * Runs a routine only when all of its dependent events are eligible. At the first ineligible
     * event, the routine is marked waiting on that event and the event's monitor is started; when
     * the event later arrives, waitForEvents calls this method again. Example: a routine that
     * depends on WIFI_CONNECTED then SCREEN_ON, run while the context's trigger is not
     * WIFI_CONNECTED, is parked on WIFI_CONNECTED and SCREEN_ON is never checked.
     */
    private static void runPeriodicMeasurement(String routineName) {
        RoutineDatabase db = RoutineDatabase.getInstance();

        // check dependent events
        List<ScheduleType> events = getEventsForRoutine(routineName);
        for (ScheduleType event : events) {
            if (!ScheduleCondition.isEventEligible(event)) {
                Logger.info(logTag, "Event ", event,
                    " does not pertain so not running ", routineName);

                db.updateEventStatus(routineName, event, true);
                // a cached "nobody waits" for this event would keep the routine parked for good
                RoutineManager.needsWaitCache.remove(event);
                // this routine will be executed later,
                // when this event returns its result
                event.start();
                return;
            }
        }

        if (events.size() == 0) {
            Logger.info(logTag, "For ", routineName,
                " there's no need to wait for any events");
        } else {
            Logger.info(logTag, "For ", routineName,
                " all events pertain");
        }

        // check periodic measurement
        List<MeasurementContext> measurements =
            RoutineManager.measurementsByRoutineCache.get(routineName);
        if (measurements == null) {
            measurements = db.getMeasurementsForRoutine(routineName);
            RoutineManager.measurementsByRoutineCache.put(routineName, measurements);
        } else {
            Logger.info(logTag, "runPeriodicMeasurement used cache");
        }
        // A routine with no dependent events always reaches this point and runs its measurements.
        for (MeasurementContext measurement : measurements) {
            // shared across runs as in runMeasurementsForEvent: each run takes its own start time
            measurement.setStartTime(-1L);
            MeasurementType.execute(measurement);
        }
    }

    /**
     * Calls start on every event the database lists. For PERIODIC this does nothing, because
     * periodic schedules are started through startSchedule.
     */
    private static void startAllEvents() {
        RoutineDatabase db = RoutineDatabase.getInstance();
        List<ScheduleType> eventsWithConditions = db.getAllEvents();

        for (ScheduleType event : eventsWithConditions) {
            event.start();
        }
    }

    /**
     * Synchronized on the class, so events that arrive close together are handled one at a time.
     * The order of steps matters. Pending sends go first, even for EMPTY. A refresh stops every
     * monitor event before startAllEvents, so only the events the database lists end up started.
     * Interruptions are applied before the event's own measurements run, and follow-up schedules
     * start last. Example: PERIODIC for routine r runs r, checks interruptions, runs the PERIODIC
     * measurements, then starts the PERIODIC follow-up schedules.
     */
    private synchronized static void handleEvent(ScheduleType event, Intent intent) {
        // execute any pending data send operation
        SendManager.sendIfDue();

        // an empty event needs no handling
        if (event == ScheduleType.EMPTY) {
            return;
        }

        // run a new measurement for the given routine (if applicable)
        if (event == ScheduleType.PERIODIC) {
            RoutineManager.runPeriodicMeasurement(
                intent.getStringExtra(RoutineDatabase.ROUTINE_NAME_EXTRA));
        }

        // only restart monitoring if this is a refresh of the base routines
        if (event == ScheduleType.REFRESH_BASE_ROUTINES) {
            // discard any obsolete one-time routines
            removeStaleRoutines();

            // restart monitoring for new changes
            Set<ScheduleType> monitors =
                ScheduleType.getMonitorEvents();
            for (ScheduleType monitorEvent : monitors) {
                Logger.info(logTag, "Stopping event ", monitorEvent);
                monitorEvent.stop();
            }

            RoutineManager.startAllEvents();
        }

        // handle routines this event interrupts or resumes
        RoutineManager.updateInterruptedRoutines(event);

        if (event == ScheduleType.REFRESH_BASE_ROUTINES) {
            // run non-continuous refreshed routines
            RoutineManager.rerunRefreshedEvents();
        }

        runMeasurementsForEvent(event);
        RoutineManager.startSchedulesForEvent(event);
    }
}
