/*
 * Holds the latest temperature reading and its accuracy, pushed in through the PressureSink
 * setters, and writes both as row values on request. One shared instance comes from getInstance,
 * so the code feeding the setters and the code filling rows work on the same fields. Values keep
 * their last setting until overwritten.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;
import android.support.annotation.Nullable;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;

import java.util.List;

public class TemperatureSensor implements PressureSink, Measurement,
                                                    ValueProvider{

    private static TemperatureSensor instance;
    /**
     * Both start at 0 and report 0 until their setters are called.
     */
    private float temperature, temperatureAccuracy;

    @Override
    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    @Override
    public void setTemperatureAccuracy(float temperatureAccuracy) {
        this.temperatureAccuracy = temperatureAccuracy;
    }

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (TemperatureField key : TemperatureField.values()) {
            ContentValuesUtil.putValue(contentValues, key.getName(), getValue(key));
        }
        return contentValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues,
                                                MeasurementType.ColumnSuffix columnSuffix) {
        // Each column name has the suffix appended, so one row can hold several temperature
        // measurements.
        for (TemperatureField key: TemperatureField.values()) {
            ContentValuesUtil
                    .putValue(contentValues, key.getName() + columnSuffix.getSuffix(), getValue(key));
        }
        return contentValues;
    }

    @Override
    public ScheduleCondition.ScheduleType getSchedule() {
        return ScheduleCondition.ScheduleType.EMPTY;
    }

    public static List<String> createStatements(int newVersion, int oldVersion,
                                                String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        // The field list and each field's version number drive which ALTER statements are built
        // between the two schema versions.
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, TemperatureSensor
                .TemperatureField.values(), columnSpec);
    }

    @Nullable
    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(TemperatureSensor.TemperatureField.values(), columnSpec);
    }

    /**
     * Both fields are primitive floats, so each value is a boxed Float and never null.
     */
    private Object getValue(FieldKey key) {

        Object value = null;
        switch ((TemperatureField) key) {
            case TEMPERATURE:
                value = temperature;
                break;
            case TEMPERATURE_ACC:
                value = temperatureAccuracy;
                break;
        }
        return value;
    }

    /**
     * Lazily created on the first call and returned unchanged afterwards.
     */
    public static TemperatureSensor getInstance() {
        if (instance == null) {
            instance = new TemperatureSensor();
        }
        return instance;
    }

    /**
     * Both fields carry version 3000000, and each constant's name is also its column name.
     */
    public enum TemperatureField implements FieldKey {
        /**
         * Temperature
         */
        TEMPERATURE(3000000, Float.class),

        /**
         * Temperature Accuracy
         */
        TEMPERATURE_ACC(3000000, Integer.class);

        Class valueClass;
        int version;

        @Override
        public Class getValueClass() {
            return valueClass;
        }

        @Override
        public String getName() {
            return this.name();
        }

        @Override
        public int getVersion() {
            return version;
        }

        TemperatureField(int version, Class valueClass) {
            this.valueClass = valueClass;
            this.version = version;
        }
    }
}
