/*
 * Reports WIFI_ON on Wi-Fi being enabled.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class WifiOnReceiver extends MonitorReceiver {
    public WifiOnReceiver() {
        super(ScheduleType.WIFI_ON, WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    public static WifiOnReceiver getInstance() {
        return instance(WifiOnReceiver.class);
    }

    @Override
    protected boolean matches(Intent intent) {
        return intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
            == WifiManager.WIFI_STATE_ENABLED;
    }
}
