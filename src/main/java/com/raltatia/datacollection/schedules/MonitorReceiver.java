/*
 * The base of the monitor receivers: start registers the receiver for its broadcast, stop
 * unregisters it, and each matching broadcast is handed to RoutineManager as the monitor's event.
 * Each subclass is one instance, made on its first getInstance.
 */
package com.raltatia.datacollection.schedules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.HashMap;
import java.util.Map;

public abstract class MonitorReceiver extends BroadcastReceiver implements Schedule {
    private static final String TAG = MonitorReceiver.class.getSimpleName();
    private static final Map<Class<?>, MonitorReceiver> instances = new HashMap<>();

    private final ScheduleType event;
    private final String action;
    private boolean started;

    protected MonitorReceiver(ScheduleType event, String action) {
        this.event = event;
        this.action = action;
    }

    protected static synchronized <T extends MonitorReceiver> T instance(Class<T> receiverClass) {
        MonitorReceiver receiver = instances.get(receiverClass);
        if (receiver == null) {
            try {
                receiver = receiverClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            instances.put(receiverClass, receiver);
        }
        return receiverClass.cast(receiver);
    }

    /** Whether the broadcast is this monitor's event; subclasses read the intent's extras. */
    protected boolean matches(Intent intent) {
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    /** Hands the event on, as RoutineManager.triggerEvent does for every monitor. */
    public void report(Intent intent) {
        Logger.info(TAG, "event ", event);
        RoutineManager.triggerEvent(event, intent);
    }

    /** The state that a sticky broadcast replays on registering is not an event. */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isInitialStickyBroadcast() && matches(intent)) {
            report(intent);
        }
    }

    @Override
    public synchronized void start() {
        if (!started) {
            started = true;
            if (action != null) {
                AppContext.context.registerReceiver(this, new IntentFilter(action));
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (started) {
            started = false;
            if (action != null) {
                AppContext.context.unregisterReceiver(this);
            }
        }
    }
}
