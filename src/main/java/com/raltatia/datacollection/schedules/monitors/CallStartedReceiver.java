/*
 * Reports CALL_STARTED on a call starting (the phone going off hook).
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class CallStartedReceiver extends MonitorReceiver {
    public CallStartedReceiver() {
        super(ScheduleType.CALL_STARTED, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    public static CallStartedReceiver getInstance() {
        return instance(CallStartedReceiver.class);
    }

    @Override
    protected boolean matches(Intent intent) {
        return TelephonyManager.EXTRA_STATE_OFFHOOK.equals(
            intent.getStringExtra(TelephonyManager.EXTRA_STATE));
    }
}
