package com.raltatia.datacollection.schedules.periodic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.routines.RoutineDatabase;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.schedules.PeriodicSchedule;
import com.raltatia.datacollection.utils.Logger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs scheduled instructions periodically: periods under one minute use a Timer,
 * longer periods use a repeating alarm.
 */
public class PeriodicReceiver extends BroadcastReceiver implements Schedule {

    private static final String TAG = PeriodicReceiver.class.getSimpleName();
    private static PeriodicReceiver instance = null;
    private static final HashMap<String, Timer> timers = new HashMap<String, Timer>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive");
        RoutineManager.triggerEvent(ScheduleCondition.ScheduleType.PERIODIC, intent);
    }

    public static PeriodicReceiver getInstance() {
        if (instance == null) {
            instance = new PeriodicReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        // Not used
    }

    public void startMonitoring(PeriodicSchedule entry) {

        Logger.d(TAG, "startMonitoring called");
        long period = entry.getIntervalMillis();
        final String instruction = entry.getRoutineName();
        final Intent intent = createIntent(entry);

        Logger.d(TAG, "period is ", period);
        Logger.d(TAG, "instruction is ", instruction);
        if (period < DateUtils.MINUTE_IN_MILLIS) {
            // Replace any timer already running for this instruction
            cancelTimer(instruction);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onReceive(AppContext.context, intent);
                }
            }, entry.getToleranceMillis(), period);
            synchronized(timers) {
                timers.put(entry.getRoutineName(), timer);
            }
        }
        else {
            long triggerAtMillis;

            // look up when this alarm was first scheduled
            final AlarmDatabase alarmDb = AlarmDatabase.getInstance();
            final long lastCreateTime = alarmDb.getLastCreateTime(entry.getRoutineName());

            // if it was scheduled in the past, keep the same phase but
            // ensure that the trigger time is in the future
            if (lastCreateTime > 0 && lastCreateTime < System.currentTimeMillis()) {
                // add remaining offset to ensure in future
                final long timeSinceLastEvent = System.currentTimeMillis() - lastCreateTime;
                final long delayPostponed = entry.getIntervalMillis() * ((timeSinceLastEvent / entry.getIntervalMillis()) + 1);
                triggerAtMillis = lastCreateTime + delayPostponed;
            } else {
                // initial scheduling, wait specified delay
                triggerAtMillis = entry.getToleranceMillis() + System.currentTimeMillis();
                alarmDb.setLastCreateTime(entry.getRoutineName(), triggerAtMillis);
            }

            final PendingIntent pendingIntent = createPendingIntent(entry, intent);
            final AlarmManager alarmManager = (AlarmManager) AppContext.context
                    .getSystemService(Context.ALARM_SERVICE);

            alarmManager.setInexactRepeating(AlarmManager.RTC, triggerAtMillis,
                    entry.getIntervalMillis(), pendingIntent);
        }
        Logger.d(TAG, "startMonitoring");
    }

    public void stopMonitoring(PeriodicSchedule entry) {
        final String instruction = entry.getRoutineName();
        if (entry.getIntervalMillis() < DateUtils.MINUTE_IN_MILLIS) {
            Logger.d(TAG, "remove timer ", instruction);
            cancelTimer(instruction);
        } else {
            Logger.d(TAG, "cancel alarm intent ", instruction);
            final Intent i = createIntent(entry);
            final AlarmManager mgr = (AlarmManager) AppContext.context.getSystemService(
                    Context.ALARM_SERVICE);
            mgr.cancel(createPendingIntent(entry, i));
        }
        Logger.d(TAG, "stopMonitoring");
    }

    @Override
    public void stop() {
        Logger.d(TAG, "stopMonitoring");
    }

    private static void cancelTimer(String instruction) {
        synchronized(timers) {
            Timer timer = timers.get(instruction);
            if (timer != null) {
                timer.cancel();
                timers.remove(instruction);
                Logger.d(TAG, "Stopped timer called ", instruction);
            } else {
                Logger.d(TAG, "No timer called ", instruction);
            }
        }
    }

    private static Intent createIntent(PeriodicSchedule entry) {
        // The routine name goes under the extra that RoutineManager reads it from.
        return new Intent(AppContext.context, PeriodicReceiver.class)
                .putExtra(RoutineDatabase.ROUTINE_NAME_EXTRA, entry.getRoutineName());
    }

    private static PendingIntent createPendingIntent(PeriodicSchedule entry, Intent intent) {
        return PendingIntent.getBroadcast(AppContext.context, entry.getRoutineName().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
