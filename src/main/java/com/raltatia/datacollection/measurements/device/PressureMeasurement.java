/*
 * Holds the latest pressure reading and its accuracy, received through the PressureSink setters,
 * and writes them as the PRESSURE and PRESSURE_ACC columns of a row. getInstance lazily creates
 * one shared instance, so callers that go through it see each other's updates. fillValues and
 * fillValuesWithSuffix walk the column enum and fetch each value through getValue. The static
 * helpers pass the same enum to ContentValuesUtil for column definitions and upgrade statements.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.List;

public class PressureMeasurement implements PressureSink, Measurement, ValueProvider {
    /**
     * Primitive fields start at 0, so a row filled before any setter call gets 0.0 in both columns
     * rather than null.
     */
    private float pressure;
    private float pressureAccuracy;

    private static PressureMeasurement instance;

    public enum PressureColumn implements FieldKey {
        PRESSURE(3000000, Float.class),
        PRESSURE_ACC(3000000, Integer.class);


        Class valueType;
        int version;

        PressureColumn(int version, Class valueType) {
            this.valueType = valueType;
            this.version = version;
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getValueClass() {
            return this.valueType;
        }
    }

    @Override
    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    @Override
    public void setPressureAccuracy(float pressureAccuracy) {
        this.pressureAccuracy = pressureAccuracy;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (FieldKey key : PressureColumn.values()){
            ContentValuesUtil.putValue(values, key.getName(), getValue(key));
        }

        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values,
            MeasurementType.ColumnSuffix columnSuffix) {
        for (FieldKey key : PressureColumn.values()){
            // The suffix is appended to each column name, so suffix S gives PRESSURE + S and
            // PRESSURE_ACC + S.
            ContentValuesUtil.putValue(values, key.getName() + columnSuffix.getSuffix(), getValue(key));
        }

        return values;
    }

    @Override
    public ScheduleType getSchedule() {
        return ScheduleType.EMPTY;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, PressureColumn.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(PressureColumn.values(), columnSpec);
    }


    /**
     * The key must be a PressureColumn; the cast throws ClassCastException for any other FieldKey
     * type. The float fields are autoboxed to Float on return.
     */
    private Object getValue(FieldKey key) {

        Object value = null;

        PressureColumn column = (PressureColumn) key;

        if (column== PressureColumn.PRESSURE) {
            value =  pressure;
        } else if (column== PressureColumn.PRESSURE_ACC){
            value = pressureAccuracy;
        }

        return value;
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     * Objects made with the constructor are separate from it, and their setters do not reach it.
     */
    public static PressureMeasurement getInstance() {
        if (instance == null) {
            instance = new PressureMeasurement();
        }

        return instance;
    }

}
