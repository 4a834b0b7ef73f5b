/*
 * Decides whether a standard upload of pending measurements may start, based on how long ago the
 * last successful one was and which device conditions hold now. shouldSend evaluates at most once
 * per hour after the stored attempt time. It reads the last success time from SendDatabase,
 * falling back to the install time, and hands it to isTimeWindowOpen, which requires fewer
 * conditions the longer the gap grows. lastCheckTime and lastSendTime are process-wide caches
 * shared by these calls, and buildUrl maps each measurement type to its upload endpoint.
 */
package com.raltatia.datacollection.sending;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.Constants;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides when pending measurements are sent.
 */

public class SendConditions {
    /**
     * The order matters: isTimeWindowOpen drops entries from the end, so POWER_CONNECTED is
     * relaxed before WIFI_CONNECTED.
     */
    public static final List<ScheduleType> conditions = new ArrayList<>();
    static {
        conditions.add(ScheduleType.WIFI_CONNECTED);
        conditions.add(ScheduleType.POWER_CONNECTED);
    }

    public static boolean isImmediateType(MeasurementType type) {
        // True only for the speed and report types.
        return type == MeasurementType.CORE_X_SPEED || type == MeasurementType.CORE_X_REPORT;
    }

    public enum NetworkPreference {
        //network preferences
        WIFI_ONLY,
        ALWAYS_ALLOW_3G,
        WIFI_PRIORITIZED
    }

    public static class PreferenceHolder{
        /**
         * Read from shared preferences on first use and then cached for the life of the process,
         * so a later change to the stored value is not picked up. An unknown stored name makes
         * valueOf throw IllegalArgumentException.
         */
        private static NetworkPreference preference;

        public static NetworkPreference getPreference() {
            if (preference == null) {
                preference = NetworkPreference.valueOf(AppContext.context.getSharedPreferences(
                    Constants.PREFS_NAME, Context.MODE_PRIVATE)
                        .getString("sendingPreference", NetworkPreference.WIFI_PRIORITIZED.name())
                );
            }

            return preference;
        }
    }

    final static String TAG = SendConditions.class.getSimpleName();

    /**
     * Zero means not loaded yet; both fields are filled from SendDatabase on demand.
     */
    private static long lastCheckTime = 0;
    private static long lastSendTime = 0;

    public static boolean shouldSend() {
        boolean result = false;

        if (lastCheckTime == 0) {
            //time of the last send attempt from DB
            lastCheckTime = SendDatabase.getInstance().getLastTime(SendSingleDb.SendMode.STANDARD);
        }

        // If the last attempt was stored at time T, nothing below is evaluated before T plus one
        // hour, and the method returns false.
        if (System.currentTimeMillis() >= lastCheckTime + 60 * 60 * 1000) { //1 hour interval
            if (lastSendTime == 0) {
                lastSendTime = SendDatabase.getInstance().getLastSuccessTime(SendSingleDb.SendMode.STANDARD);
                Logger.log(TAG, "lastSendTime retrieved ", lastSendTime);
                Logger.log(TAG, "standard lastSendTime from DB ", lastSendTime);
            } else {
                Logger.log(TAG, "standard lastSendTime already known ", lastSendTime);
            }

            // With no successful standard send on record, the window is measured from the app's
            // first install time instead.
            if (lastSendTime == 0) {
                try {
                    lastSendTime = AppContext.context.getPackageManager()
                        .getPackageInfo(AppContext.context.getPackageName(), 0).firstInstallTime;
                    Logger.log(TAG, "reset lastSendTime to " + lastSendTime);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.warn(TAG, "Package name not found - don't worry if this is first use.", e);
                }
            } else if (lastSendTime > System.currentTimeMillis()) {
                //lastSendTime lies in the future: move the stored time to now
                SendDatabase.getInstance().updateLastTime(SendSingleDb.SendMode.STANDARD);
            }

            // The window opens 12 hours after the last success and forces a send after 72 hours.
            // Between the two, the conditions decide.
            result = isTimeWindowOpen(lastSendTime, 43200000L, 259200000L);

            if (result) {
                // hold the send time for ten seconds, then clear it so it is read again
                temporarilySetSendTime();
            }
        }

        return result;
    }

    private static void temporarilySetSendTime() {
        Logger.log(TAG, "temporarilySetSendTime()");
        // Setting the time to now means any shouldSend call in the next ten seconds sees a window
        // that has not opened yet.
        lastSendTime = System.currentTimeMillis();

        // The no-argument Handler binds to the calling thread's Looper, so this path must run on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lastSendTime = 0;
            }
        }, 10000);
    }

    public static boolean isTimeWindowOpen(long previousEvent, long min, long max) {
        //check that minimum time has passed since last attempt
        long now = System.currentTimeMillis();

        // Before min has passed nothing is sent; once max has passed a send happens regardless of
        // conditions.
        if (previousEvent + min > now) {
            Logger.log(TAG, "Insufficient time passed");

            return false;
        } else if (previousEvent + max < now) {
            Logger.log(TAG, "Exceeded max time");

            //max time exceeded: send regardless of conditions
            return true;
        } else {
            long thresholdTime = previousEvent + min;
            // conditions are relaxed for this check only; the next window starts with all of them
            List<ScheduleType> conditions = new ArrayList<>(SendConditions.conditions);

            // Splits the gap between min and max evenly across the full condition list. With 12 h,
            // 72 h and two conditions, each step is 30 h.
            long interval = threshold(min, max);

            // Trace with those numbers: thresholdTime starts at the previous event plus 12 h.
            // Between 12 h and 42 h the loop stops at once and both conditions apply. Between 42 h
            // and 72 h, POWER_CONNECTED is dropped and only WIFI_CONNECTED remains, because now
            // cannot exceed the previous event plus max in this branch.
            while (conditions.size() > 0) {
                thresholdTime += interval;

                if (now <= thresholdTime) {
                    break;
                }

                Logger.log(TAG, "Removing condition ", conditions.size());

                conditions.remove(conditions.size() - 1);
            }

            // The network preference overrides the time-based relaxing: WIFI_ONLY puts Wi-Fi back
            // even after it was dropped, and ALWAYS_ALLOW_3G removes it even early in the window.
            if (PreferenceHolder.getPreference() == NetworkPreference.WIFI_ONLY && !conditions.contains
                    (ScheduleType.WIFI_CONNECTED)) {
                conditions.add(ScheduleType.WIFI_CONNECTED);
            } else if (PreferenceHolder.getPreference() == NetworkPreference.ALWAYS_ALLOW_3G && conditions.contains
                    (ScheduleType.WIFI_CONNECTED)) {
                conditions.remove(ScheduleType.WIFI_CONNECTED);
            }


            // Every remaining condition must hold; the first one that does not ends the check with
            // false.
            for (ScheduleType scheduleType : conditions) {
                if (ScheduleCondition.isEventNameEligible(scheduleType.name())) {
                    Logger.log(TAG, scheduleType, " pertains.");
                } else {
                    Logger.log(TAG, "Failed to run because ", scheduleType, " does not pertain. Not checking further conditions.");

                    return false;
                }
            }

            // Reached both when all conditions held and when none were left to check.
            Logger.log(TAG, "No conditions");

            return true;
        }
    }

    private static long threshold(long min, long max) {
        // Uses the size of the shared list, not the local copy, so the step stays fixed while
        // conditions are removed.
        if (conditions.size() > 0) {
            return (max - min) / (conditions.size());
        }

        return 0;
    }

    public static String buildUrl(MeasurementType type) {
        return String.format("https://data-api.example/android/v3/%s", getEndpointName(type));
    }

    static String getEndpointName(MeasurementType type) {
        // A type not listed in the switch yields an empty name, so buildUrl returns the base path
        // ending in a slash.
        String endpoint = "";
        switch (type) {
            case DAILY:
                endpoint = "daily";
                break;
            case CORE:
                endpoint = "core";
                break;
            case CORE_SESSION:
                endpoint = "session";
                break;
            case CORE_X_REPORT:
                endpoint = "report";
                break;
            case CORE_X_WIFISCAN:
                endpoint = "wifiscan";
                break;
            case CORE_X_SPEED:
                endpoint = "speed";
                break;
        }
        return endpoint;
    }
}
