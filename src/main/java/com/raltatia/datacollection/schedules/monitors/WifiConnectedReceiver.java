/*
 * Reports WIFI_CONNECTED on a Wi-Fi network being connected.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class WifiConnectedReceiver extends MonitorReceiver {
    public WifiConnectedReceiver() {
        super(ScheduleType.WIFI_CONNECTED, WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    public static WifiConnectedReceiver getInstance() {
        return instance(WifiConnectedReceiver.class);
    }

    @Override
    protected boolean matches(Intent intent) {
        return info(intent) != null && info(intent).isConnected();
    }

    private static NetworkInfo info(Intent intent) {
        return intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
    }
}
