/*
 * Holds one orientation reading of three angles and writes it as the AZIMUTH, PITCH and ROLL
 * columns of a row, either plain or with a column suffix. setValues fills the three fields.
 * fillValues and fillValuesWithSuffix walk the enum in declaration order and look up each value
 * through getValue. The static helpers pass the same enum to ContentValuesUtil to build column
 * definitions and upgrade statements, so a new enum constant also needs a matching branch in
 * getValue, or its column gets null.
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

public class OrientationMeasurement implements Measurement, ValueProvider {
    /**
     * The angles stay null until setValues runs, so a row filled earlier gets null in all three
     * columns.
     */
    private Float azimuth;
    private Float pitch;
    private Float roll;


    public enum OrientationColumn implements FieldKey {
        AZIMUTH(3000000, Float.class),
        PITCH(3000000, Float.class),
        ROLL(3000000, Float.class);


        Class valueType;
        int version;

        OrientationColumn(int version, Class valueType) {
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

    /**
     * Reads indices 0, 1 and 2 as azimuth, pitch and roll. The array needs at least three entries
     * or this throws ArrayIndexOutOfBoundsException; any further entries are ignored.
     */
    public void setValues(float[] values) {
        this.azimuth = values[0];
        this.pitch = values[1];
        this.roll = values[2];
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (FieldKey key : OrientationColumn.values()){
            ContentValuesUtil.putValue(values, key.getName(), getValue(key));
        }

        return values;
    }

    @Override
    public ScheduleType getSchedule() {
        return null;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values,
            MeasurementType.ColumnSuffix columnSuffix) {
        for (FieldKey key : OrientationColumn.values()){
            // The suffix is appended to each column name, so a suffix S gives AZIMUTH + S, PITCH +
            // S and ROLL + S.
            ContentValuesUtil.putValue(values, key.getName() + columnSuffix.getSuffix(), getValue(key));
        }

        return values;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, OrientationColumn.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(OrientationColumn.values(), columnSpec);
    }


    /**
     * Compares the key by identity against the three constants, so any other key yields null
     * rather than an error.
     */
    private Object getValue(FieldKey key) {

        Object value = null;

        if (key== OrientationColumn.PITCH) {
            value =  pitch;
        } else if (key== OrientationColumn.ROLL){
            value = roll;
        } else if (key== OrientationColumn.AZIMUTH) {
            value = azimuth;
        }

        return value;
    }

}
