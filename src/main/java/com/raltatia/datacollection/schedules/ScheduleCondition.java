/*
 * Maps schedule events to the receivers that detect them, and decides whether the current
 * measurement context was triggered by a given event. ScheduleType lists the events. Each one
 * holds a receiver class that start and stop resolve to a singleton before delegating to it. The
 * exception is PERIODIC, whose schedules go to PeriodicReceiver through startSchedule and
 * cancelSchedule. A static block pairs opposite events as complements and gives each pair one
 * shared MeasurementType condition; isEventEligible points that condition at the current
 * MeasurementContext and compares the context's trigger with the event.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.schedules.monitors.BatteryLowReceiver;
import com.raltatia.datacollection.schedules.monitors.BatteryOkayReceiver;
import com.raltatia.datacollection.schedules.monitors.BootReceiver;
import com.raltatia.datacollection.schedules.monitors.CallEndedReceiver;
import com.raltatia.datacollection.schedules.monitors.CallStartedReceiver;
import com.raltatia.datacollection.schedules.monitors.DeviceShutdownReceiver;
import com.raltatia.datacollection.schedules.monitors.LackingRecentLocationReceiver;
import com.raltatia.datacollection.schedules.monitors.Monitors;
import com.raltatia.datacollection.schedules.monitors.PowerConnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.PowerDisconnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.RecentLocationReceiver;
import com.raltatia.datacollection.schedules.monitors.ScreenOffReceiver;
import com.raltatia.datacollection.schedules.monitors.ScreenOnReceiver;
import com.raltatia.datacollection.schedules.monitors.SignificantMotionReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiConnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiDisconnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiOffReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiOnReceiver;
import com.raltatia.datacollection.schedules.periodic.PeriodicReceiver;
import com.raltatia.datacollection.utils.Logger;

import java.util.HashSet;
import java.util.Set;

public class ScheduleCondition {
    private static final String TAG = ScheduleCondition.class.getSimpleName();

    /**
     * A PERIODIC schedule is cast to PeriodicSchedule and registered with the PeriodicReceiver
     * singleton, because the enum's own start does nothing for PERIODIC. Every other type starts
     * its event's receiver.
     */
    public static void startSchedule(RoutineSchedule schedule) {
        Logger.info(TAG, "starting ", schedule.type);

        if (schedule.type == ScheduleType.PERIODIC) {
            PeriodicReceiver.getInstance()
                .startMonitoring((PeriodicSchedule) schedule);
        } else {
            schedule.type.start();
        }
    }

    /**
     * Mirrors startSchedule. For other types, stop acts on the enum constant's shared receiver, so
     * it stops that event for every schedule of that type.
     */
    public static void cancelSchedule(RoutineSchedule schedule) {
        Logger.info(TAG, "cancelling ", schedule.type);

        if (schedule.type == ScheduleType.PERIODIC) {
            PeriodicReceiver.getInstance()
                .stopMonitoring((PeriodicSchedule) schedule);
        } else {
            schedule.type.stop();
        }
    }

    /**
     * valueOf needs the exact constant name, such as SCREEN_ON; any other string throws
     * IllegalArgumentException.
     */
    public static boolean isEventNameEligible(String nameUppercase) {
        return isEventEligible(ScheduleType.valueOf(nameUppercase));
    }

    /**
     * A null event counts as eligible and EMPTY never does. Otherwise the context's trigger must
     * be this exact constant. So SCREEN_OFF is not eligible when the trigger is SCREEN_ON, even
     * though both constants share one condition object. Events without a condition (BATTERY_LOW,
     * SIGNIFICANT_MOTION, PERIODIC, ...) compare the trigger alone, and before any measurement
     * has run no event is eligible.
     */
    public static boolean isEventEligible(ScheduleType event) {
        if (event == null) {
            return true;
        }

        if (event == ScheduleType.EMPTY) {
            return false;
        }

        // check whether the current context was triggered by this event
        MeasurementType condition = event.condition;
        MeasurementContext current = MeasurementContext.getCurrent();
        if (condition != null) {
            // setContext changes the one condition object shared by both events of a pair.
            condition.setContext(current);
        }
        return current != null && current.getTrigger() == event;
    }

    /**
     * Each constant carries the receiver class used to start and stop it; EMPTY has none.
     */
    public enum ScheduleType implements Schedule {
        EMPTY(null),

        // Scheduled events
        PERIODIC(PeriodicReceiver.class),
        REFRESH_BASE_ROUTINES(RefreshBaseRoutinesReceiver.class),

        // Monitors
        SCREEN_ON(ScreenOnReceiver.class),
        SCREEN_OFF(ScreenOffReceiver.class),
        BATTERY_LOW(BatteryLowReceiver.class),
        BATTERY_OKAY(BatteryOkayReceiver.class),
        WIFI_ON(WifiOnReceiver.class),
        WIFI_OFF(WifiOffReceiver.class),
        WIFI_CONNECTED(WifiConnectedReceiver.class),
        WIFI_DISCONNECTED(WifiDisconnectedReceiver.class),
        CALL_STARTED(CallStartedReceiver.class),
        CALL_ENDED(CallEndedReceiver.class),

        SIGNIFICANT_MOTION(SignificantMotionReceiver.class),

        DEVICE_BOOT(BootReceiver.class),
        DEVICE_SHUTDOWN(DeviceShutdownReceiver.class),
        HAS_RECENT_LOCATION(RecentLocationReceiver.class),
        LACKS_RECENT_LOCATION(LackingRecentLocationReceiver.class),
        POWER_CONNECTED(PowerConnectedReceiver.class),
        POWER_DISCONNECTED(PowerDisconnectedReceiver.class),
        SIGNIFICANT_LOCATION_AND_TIME_CHANGE(Monitors.class);

        /**
         * Collects the constants whose receiver class is a MonitorReceiver subtype; handleEvent
         * stops all of them on a base-routine refresh. EMPTY is left out because its class is
         * null.
         */
        public static Set<ScheduleType> getMonitorEvents() {
            Set<ScheduleType> monitors = new HashSet<>();
            for (ScheduleType event : values()) {
                if (event.isMonitor()) {
                    monitors.add(event);
                }
            }

            return monitors;
        }

        /**
         * The opposite event, linked both ways by setComplement; null for unpaired events such as
         * PERIODIC.
         */
        private ScheduleType complement;

        private void setComplement(ScheduleType complement) {
            this.complement = complement;
            complement.complement = this;
        }

        /**
         * Throws for any event that the static block never paired.
         */
        public ScheduleType getComplement() {
            if (complement == null) {
                throw new IllegalArgumentException(
                    "This event does not have a complement");
            }

            return complement;
        }

        /**
         * The receiver class is fixed; scheduler is resolved from it on each start and each
         * non-PERIODIC stop.
         */
        final Class<? extends Schedule> receiverClass;
        Schedule scheduler;
        private MeasurementType condition;

        /**
         * Copies the same condition object to the complement, but only if the complement is
         * already set.
         */
        private void setCondition(MeasurementType condition) {
            this.condition  = condition;

            if (complement != null) {
                complement.condition = condition;
            }
        }

        /**
         * The measurement that checks this event's state (shared with its complement), or null.
         */
        public MeasurementType getCondition() {
            return condition;
        }

        static {
            // Complements must be set before conditions, because setCondition copies to the
            // complement only when one exists. Example: SCREEN_ON.setCondition gives SCREEN_OFF
            // the same SCREEN_ON_OFF condition, since SCREEN_OFF is already SCREEN_ON's complement
            // by then.
            SCREEN_ON.setComplement(SCREEN_OFF);
            BATTERY_LOW.setComplement(BATTERY_OKAY);
            WIFI_ON.setComplement(WIFI_OFF);
            DEVICE_BOOT.setComplement(DEVICE_SHUTDOWN);
            WIFI_CONNECTED.setComplement(WIFI_DISCONNECTED);
            CALL_STARTED.setComplement(CALL_ENDED);
            POWER_CONNECTED.setComplement(POWER_DISCONNECTED);
            HAS_RECENT_LOCATION.setComplement(LACKS_RECENT_LOCATION);

            // Each condition is set on one side of a pair and copied to the other; here CALL_ENDED
            // is set and CALL_STARTED receives the same object.
            SCREEN_ON.setCondition(MeasurementType.SCREEN_ON_OFF);
            WIFI_ON.setCondition(MeasurementType.WIFI_ON_OFF);
            WIFI_CONNECTED.setCondition(MeasurementType.WIFI_CONNECTED);
            POWER_CONNECTED.setCondition(MeasurementType.POWER_ON_OFF);
            DEVICE_BOOT.setCondition(MeasurementType.DEVICE_ON_OFF);
            CALL_ENDED.setCondition(MeasurementType.CALL_IN_OUT);
            HAS_RECENT_LOCATION.setCondition(MeasurementType.CHECK_HAS_RECENT_LOCATION);
        }

        /**
         * True only when the receiver class is non-null and assignable to MonitorReceiver.
         */
        private boolean isMonitor() {
            return this.receiverClass != null &&
                MonitorReceiver.class.isAssignableFrom(this.receiverClass);
        }

        ScheduleType(Class<? extends Schedule> receiverClass) {
            this.receiverClass = receiverClass;
        }

        /**
         * Compares receiverClass by identity and stores the matching receiver's singleton.
         * PERIODIC maps to null, and any class not listed throws IllegalArgumentException.
         */
        private boolean initScheduler() {
            if (this.receiverClass == ScreenOnReceiver.class) {
                this.scheduler = ScreenOnReceiver.getInstance();
            } else if (this.receiverClass == ScreenOffReceiver.class) {
                this.scheduler = ScreenOffReceiver.getInstance();
            } else if (this.receiverClass == BootReceiver.class) {
                this.scheduler = BootReceiver.getInstance();
            } else if (this.receiverClass == DeviceShutdownReceiver.class) {
                this.scheduler = DeviceShutdownReceiver.getInstance();
            } else if (this.receiverClass == BatteryLowReceiver.class) {
                this.scheduler = BatteryLowReceiver.getInstance();
            } else if (this.receiverClass == BatteryOkayReceiver.class) {
                this.scheduler = BatteryOkayReceiver.getInstance();
            } else if (this.receiverClass == WifiOffReceiver.class) {
                this.scheduler = WifiOffReceiver.getInstance();
            } else if (this.receiverClass == WifiOnReceiver.class) {
                this.scheduler = WifiOnReceiver.getInstance();
            } else if (this.receiverClass == WifiDisconnectedReceiver.class) {
                this.scheduler = WifiDisconnectedReceiver.getInstance();
            } else if (this.receiverClass == WifiConnectedReceiver.class) {
                this.scheduler = WifiConnectedReceiver.getInstance();
            } else if (this.receiverClass == CallStartedReceiver.class) {
                this.scheduler = CallStartedReceiver.getInstance();
            } else if (this.receiverClass == CallEndedReceiver.class) {
                this.scheduler = CallEndedReceiver.getInstance();
            } else if (this.receiverClass == SignificantMotionReceiver.class) {
                this.scheduler = SignificantMotionReceiver.getInstance();
            } else if (this.receiverClass == PowerConnectedReceiver.class) {
                this.scheduler = PowerConnectedReceiver.getInstance();
            } else if (this.receiverClass == PowerDisconnectedReceiver.class) {
                this.scheduler = PowerDisconnectedReceiver.getInstance();
            } else if (this.receiverClass == RecentLocationReceiver.class) {
                this.scheduler = RecentLocationReceiver.getInstance();
            } else if (this.receiverClass == LackingRecentLocationReceiver.class) {
                this.scheduler = LackingRecentLocationReceiver.getInstance();
            } else if (this.receiverClass == RefreshBaseRoutinesReceiver.class) {
                this.scheduler = RefreshBaseRoutinesReceiver.getInstance();
            } else if (this.receiverClass == Monitors.class) {
                this.scheduler = Monitors.getInstance();
            } else if (this.receiverClass == PeriodicReceiver.class) {
                this.scheduler = null; // periodic schedules must be registered directly
            } else {
                throw new IllegalArgumentException("Unknown scheduler type");
            }

            return true;
        }

        /**
         * For PERIODIC the scheduler is null, so this call does nothing; periodic work starts only
         * through startSchedule.
         */
        @Override
        public void start() {
            this.initScheduler();
            if (this.scheduler != null) {
                this.scheduler.start();
            }
        }

        /**
         * PERIODIC is skipped before initScheduler, because its scheduler would be null.
         */
        @Override
        public void stop() {
            if (this != PERIODIC) {
                this.initScheduler();
                this.scheduler.stop();
            }
        }
    }
}
