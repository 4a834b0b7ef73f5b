/*
 * Reports CALL_ENDED on a call ending (the phone going idle).
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.schedules.MonitorReceiver;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

public class CallEndedReceiver extends MonitorReceiver {
    public CallEndedReceiver() {
        super(ScheduleType.CALL_ENDED, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    public static CallEndedReceiver getInstance() {
        return instance(CallEndedReceiver.class);
    }

    @Override
    protected boolean matches(Intent intent) {
        return TelephonyManager.EXTRA_STATE_IDLE.equals(
            intent.getStringExtra(TelephonyManager.EXTRA_STATE));
    }
}
