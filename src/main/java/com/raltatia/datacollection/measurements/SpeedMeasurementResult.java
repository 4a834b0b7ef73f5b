/*
 * One speed-test row as the app's speed table stores it: the run's name and
 * time, the core reading of the device, then the speed test's report. Its statics give that
 * table's columns.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.measurements.ndt.TestReport;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.schedules.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeedMeasurementResult implements Measurement {

    /** The library's table of these rows (MeasurementType.CORE_X_SPEED). */
    public static final String TABLE = "speed";

    private final MeasurementContext context;
    private final CoreMeasurement core;
    private final TestReport report;

    SpeedMeasurementResult(MeasurementContext context, CoreMeasurement core, TestReport report) {
        this.context = context;
        this.core = core;
        this.report = report;
    }

    public static FieldKey[] keys() {
        List<FieldKey> keys = new ArrayList<>();
        for (FieldKey[] group : CoreMeasurement.rowKeys()) {
            keys.addAll(Arrays.asList(group));
        }
        keys.addAll(Arrays.asList(TestReport.SpeedTestField.values()));
        return keys.toArray(new FieldKey[0]);
    }

    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(keys(), columnSpec);
    }

    public static List<String> getUpgradeStatements(int newVersion, int oldVersion, String table,
            ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, table, keys(), columnSpec);
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        CoreMeasurement.putCoreValues(values, context);
        core.fillValues(values);
        return report.fillValues(values);
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, MeasurementType.ColumnSuffix suffix) {
        core.fillValuesWithSuffix(values, suffix);
        return report.fillValuesWithSuffix(values, suffix);
    }

    @Override
    public Schedule getSchedule() {
        return report.getSchedule();
    }
}
