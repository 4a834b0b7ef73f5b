/*
 * Holds the latest light readings in one shared instance and writes them into ContentValues rows
 * keyed by field name. The setters store readings, and fillValues or fillValuesWithSuffix later
 * read them back through getValue, one entry per LightValueType constant. The static helpers pass
 * the same constants to ContentValuesUtil to build column definitions and schema upgrade
 * statements.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;

import java.util.List;

public class LightSensorValues implements HumiditySink, Measurement, ValueProvider {
    /**
     * Created lazily by getInstance, so every caller that goes through it shares the same
     * readings.
     */
    private static LightSensorValues instance;
    private float light;
    private float lightAcc;

    /**
     * Each constant names one column and carries the value class and version code that
     * ContentValuesUtil uses to build or alter the schema. A new constant also needs a matching
     * case in getValue, or it is stored as null.
     */
    public enum LightValueType implements FieldKey {
        LIGHT(3000000, Float.class),
        LIGHT_ACC(3000000, Integer.class);

        Class valueClass;
        int code;

        LightValueType(int code, Class clazz) {
            this.valueClass = clazz;
            this.code = code;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getValueClass() {
            return valueClass;
        }

        @Override
        public int getVersion() {
            return code;
        }
    }

    @Override
    public void setLight(float light) {
        this.light = light;
    }

    @Override
    public void setLightAcc(float lightAcc) {
        this.lightAcc = lightAcc;
    }

    @Override
    public ContentValues fillValues(ContentValues cv) {
        // Loops over every constant, so the row always gets both columns, each under the bare
        // constant name.
        for (LightValueType field : LightValueType.values()) {
            ContentValuesUtil.putValue(cv, field.getName(), getValue(field));
        }
        return cv;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, MeasurementType.ColumnSuffix suffix) {
        for (LightValueType field : LightValueType.values()) {
            // Same as fillValues, except that each column name is the constant name followed by
            // suffix.getSuffix().
            ContentValuesUtil.putValue(cv, field.getName() + suffix.getSuffix(), getValue(field));
        }
        return cv;
    }

    @Override
    public ScheduleCondition.ScheduleType getSchedule() {
        return ScheduleCondition.ScheduleType.EMPTY;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, LightValueType.values(), columnSpec);
    }

    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(LightValueType.values(), columnSpec);
    }

    /**
     * Both fields are float, so each case returns a boxed Float, and a constant without a case
     * returns null. A FieldKey from another enum makes the cast throw ClassCastException.
     */
    private Object getValue(FieldKey field) {
        Object value = null;

        switch ((LightValueType) field) {
            case LIGHT:
                value = light;
                break;
            case LIGHT_ACC:
                value = lightAcc;
                break;
        }
        return value;
    }

    /**
     * Not synchronized: the first call creates the instance and later calls return it.
     */
    public static LightSensorValues getInstance() {
        if (instance == null) {
            instance = new LightSensorValues();
        }
        return instance;
    }
}
