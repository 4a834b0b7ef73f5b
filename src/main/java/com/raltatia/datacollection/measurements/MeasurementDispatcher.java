/*
 * Stores the records that a Wi-Fi or cell scan found, one row each, in the scan's table.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.base.DatabaseMeasurement;
import com.raltatia.datacollection.measurements.device.CellRecord;
import com.raltatia.datacollection.measurements.triggers.Measurement;

import java.util.List;

public class MeasurementDispatcher {
    private static MeasurementDispatcher instance;

    private final DatabaseMeasurement wifiScans = new DatabaseMeasurement(CoreMeasurement.WIFISCAN_TABLE);
    private final DatabaseMeasurement cellScans = new DatabaseMeasurement(CoreMeasurement.CELLSCAN_TABLE);

    public static synchronized MeasurementDispatcher getInstance() {
        if (instance == null) {
            instance = new MeasurementDispatcher();
        }
        return instance;
    }

    public void dispatch(List<Measurement> records) {
        if (records == null) {
            return;
        }
        for (Measurement record : records) {
            (record instanceof CellRecord ? cellScans : wifiScans).insert(MeasurementContext.getCurrent(), record);
        }
    }
}
