/*
 * Holds a single long time value set by the caller and writes it as the TIME column of a row, with
 * or without a column suffix. Schema creation and column definitions come from the same one-field
 * enum. The value is kept until setTime is called again.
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

import java.sql.Time;
import java.util.List;

public class TimeHolder implements Measurement, ValueProvider {


    /**
     * Zero until setTime is called; the same number is written on every fill.
     */
    private long time;
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (TimeField key: TimeField.values()) {
            ContentValuesUtil.putValue(contentValues, key.getName(), getValue(key));
        }

        return contentValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues,
                                                MeasurementType.ColumnSuffix columnSuffix) {
        for (TimeField key: TimeField.values()) {
            // Appending the suffix lets one row carry several time values under distinct columns.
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
        // The single field and its version number drive which ALTER statements are built between
        // the two schema versions.
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, TimeField.values(), columnSpec);
    }

    @Nullable
    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(TimeField.values(), columnSpec);
    }

    public long getTime() {
        return this.time;
    }

    /**
     * The only field is TIME, and the value passed on is the primitive long boxed to Long.
     */
    private Object getValue(FieldKey key) {

        Object value = null;

        switch ((TimeField) key) {
            case TIME:
                value = time;
                break;
        }

        return value;
    }

    /**
     * TIME carries version 3000000, and its name is also its column name.
     */
    public enum TimeField implements FieldKey {
        TIME (3000000, Time.class);

        Class valueClass;
        int version;

        @Override
        public String getName() {
            return this.name();
        }

        @Override
        public Class getValueClass() {
            return valueClass;
        }

        @Override
        public int getVersion() {
            return version;
        }

        TimeField(int version, Class valueClass) {
            this.valueClass = valueClass;
            this.version = version;
        }
    }
}
