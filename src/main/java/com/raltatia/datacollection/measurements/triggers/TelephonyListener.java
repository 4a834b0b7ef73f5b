/*
 * A measurement taken once per SIM: it is handed the telephony manager of each SIM and keeps one
 * result per manager.
 */
package com.raltatia.datacollection.measurements.triggers;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementContext;

import java.util.List;
import java.util.Map;

public interface TelephonyListener {
    void setTelephonyManagers(MeasurementContext measurementContext,
            List<TelephonyManager> telephonyManagers);

    Map<TelephonyManager, Measurement> getManagerMeasurements();
}
