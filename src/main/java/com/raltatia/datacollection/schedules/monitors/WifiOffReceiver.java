/*
 * Reports WIFI_OFF on Wi-Fi being disabled.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class WifiOffReceiver extends MonitorReceiver {
    public WifiOffReceiver() {
        super(ScheduleType.WIFI_OFF, WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    public static WifiOffReceiver getInstance() {
        return instance(WifiOffReceiver.class);
    }

    @Override
    protected boolean matches(Intent intent) {
        return intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
            == WifiManager.WIFI_STATE_DISABLED;
    }
}
