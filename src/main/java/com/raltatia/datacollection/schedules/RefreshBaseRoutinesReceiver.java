/*
 * The REFRESH_BASE_ROUTINES event's receiver. The refresh is a scheduled event that
 * RoutineManager.refreshBaseRoutines posts itself, so there is no broadcast to watch: start and
 * stop have nothing to do, and a broadcast sent to it asks for a refresh.
 */
package com.raltatia.datacollection.schedules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineManager;

public class RefreshBaseRoutinesReceiver extends BroadcastReceiver implements Schedule {
    private static RefreshBaseRoutinesReceiver instance;

    public static synchronized RefreshBaseRoutinesReceiver getInstance() {
        if (instance == null) {
            instance = new RefreshBaseRoutinesReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RoutineManager.refreshBaseRoutines();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
