/*
 * The location monitors' hub, and the monitor of SIGNIFICANT_LOCATION_AND_TIME_CHANGE. Location
 * has no broadcast: LocationMeasurement calls reset() and then refresh() after each reading.
 * refresh() reports HAS_RECENT_LOCATION or LACKS_RECENT_LOCATION, whichever monitor is started,
 * once per reset, and SIGNIFICANT_LOCATION_AND_TIME_CHANGE when the known fix is a new one.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.location.Location;

import com.raltatia.datacollection.measurements.device.LocationValues;
import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class Monitors extends MonitorReceiver {
    private static boolean reported;
    private static Location lastFix;

    public Monitors() {
        super(ScheduleType.SIGNIFICANT_LOCATION_AND_TIME_CHANGE, null);
    }

    public static Monitors getInstance() {
        return instance(Monitors.class);
    }

    /** Lets the next refresh report the location state again. */
    public static synchronized void reset() {
        reported = false;
    }

    public static synchronized void refresh() {
        Location fix = LocationValues.getLastKnownLocation();
        MonitorReceiver state = fix != null ? RecentLocationReceiver.getInstance()
            : LackingRecentLocationReceiver.getInstance();
        if (!reported && state.isStarted()) {
            reported = true;
            state.report(null);
        }
        if (fix != null && fix != lastFix) {
            lastFix = fix;
            if (getInstance().isStarted()) {
                getInstance().report(null);
            }
        }
    }
}
