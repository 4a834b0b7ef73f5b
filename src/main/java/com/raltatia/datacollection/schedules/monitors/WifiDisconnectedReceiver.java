/*
 * Reports WIFI_DISCONNECTED on the Wi-Fi network being disconnected.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class WifiDisconnectedReceiver extends MonitorReceiver {
    public WifiDisconnectedReceiver() {
        super(ScheduleType.WIFI_DISCONNECTED, WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    public static WifiDisconnectedReceiver getInstance() {
        return instance(WifiDisconnectedReceiver.class);
    }

    @Override
    protected boolean matches(Intent intent) {
        return info(intent) != null
            && info(intent).getState() == NetworkInfo.State.DISCONNECTED;
    }

    private static NetworkInfo info(Intent intent) {
        return intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
    }
}
