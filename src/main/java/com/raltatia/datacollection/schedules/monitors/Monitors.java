/*
 * The location monitors' hub, and the monitor of SIGNIFICANT_LOCATION_AND_TIME_CHANGE. Location
 * has no broadcast: LocationMeasurement calls refresh(), reset() and refresh() after each reading.
 * refresh() reports HAS_RECENT_LOCATION or LACKS_RECENT_LOCATION, to whichever monitor is started,
 * when that state changes, and SIGNIFICANT_LOCATION_AND_TIME_CHANGE when the known fix is a new
 * one since the last reset.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.location.Location;

import com.raltatia.datacollection.measurements.device.LocationValues;
import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class Monitors extends MonitorReceiver {
    private static MonitorReceiver reported;
    private static Location baseline;

    public Monitors() {
        super(ScheduleType.SIGNIFICANT_LOCATION_AND_TIME_CHANGE, null);
    }

    public static Monitors getInstance() {
        return instance(Monitors.class);
    }

    /** Takes the known fix as the one the next change is measured from. */
    public static synchronized void reset() {
        baseline = LocationValues.getLastKnownLocation();
    }

    public static synchronized void refresh() {
        Location fix = LocationValues.getLastKnownLocation();
        MonitorReceiver state = fix != null ? RecentLocationReceiver.getInstance()
            : LackingRecentLocationReceiver.getInstance();
        if (state != reported && state.isStarted()) {
            reported = state;
            state.report(null);
        }
        if (fix != null && fix != baseline) {
            baseline = fix;
            if (getInstance().isStarted()) {
                getInstance().report(null);
            }
        }
    }
}
