/*
 * Holds the latest screen-on and screen-locked flags, copies them into ContentValues under one
 * column per ScreenStateField constant, and maps the screen-on flag to a schedule type. The same
 * enum feeds getColumnDefinitions and createStatements through ContentValuesUtil, so its constants
 * define both the row contents and the table columns. Each setter writes the receiving object and
 * also the lazily created shared instance, so values set through any collector reach
 * getInstance().
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.measurements.MeasurementType.ColumnSuffix;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.List;

public class ScreenStateCollector implements Measurement, ValueProvider {

    /**
     * Each constant's name is its column name, its code is what getVersion reports, and its class
     * is the declared value type handed to ContentValuesUtil.
     */
    public static enum ScreenStateField implements FieldKey {
        SCREEN_ON(3000000, Boolean.class),
        SCREEN_LOCKED(3007000, Boolean.class);

        Class valueType;

        int code;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getValueClass() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return code;
        }

        private ScreenStateField(int code, Class clazz) {
            valueType = clazz;
            this.code = code;
        }
    }

    /**
     * Boxed so that null means never set; fieldValue then returns null and getSchedule returns
     * EMPTY.
     */
    private Boolean screenOn;
    private Boolean screenLocked;

    private String label;

    public void setScreenOn(boolean isScreenOn) {
        // The second write creates the shared instance on first use; when called on the shared
        // instance itself, both writes hit the same field.
        screenOn = isScreenOn;
        getInstance().screenOn = isScreenOn;
    }

    public void setScreenLocked(boolean isScreenLocked) {
        screenLocked = isScreenLocked;
        getInstance().screenLocked = isScreenLocked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    private Object fieldValue(FieldKey f) {

        Object r = null;
        // Any key other than these two constants yields null.
        if (f == ScreenStateField.SCREEN_ON) {
            r = screenOn;
        } else if (f == ScreenStateField.SCREEN_LOCKED) {
            r = screenLocked;
        }
        return r;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, ScreenStateField.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(ScreenStateField.values(), columnSpec);
    }

    @Override
    public ContentValues fillValues(ContentValues cv) {
        for (FieldKey f : ScreenStateField.values()) {
            ContentValuesUtil.putValue(cv, f.getName(), fieldValue(f));
        }
        return cv;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, ColumnSuffix columnSuffix) {
        // The suffix is appended to each constant name, so a suffix "_B" gives the columns
        // SCREEN_ON_B and SCREEN_LOCKED_B.
        for (FieldKey f : ScreenStateField.values()) {
            ContentValuesUtil.putValue(cv, f.getName() + columnSuffix.getSuffix(), fieldValue(f));
        }
        return cv;
    }

    @Override
    public ScheduleType getSchedule() {
        ScheduleType ss;
        // null gives EMPTY, true gives SCREEN_ON and false gives SCREEN_OFF.
        if (screenOn == null) {
            ss = ScheduleType.EMPTY;
        } else {
            ss = screenOn ? ScheduleType.SCREEN_ON : ScheduleType.SCREEN_OFF;
        }
        return ss;
    }

    private static ScreenStateCollector instance;

    public static ScreenStateCollector getInstance() {
        // Created on the first call; later calls return that same object.
        if (instance == null) {
            instance = new ScreenStateCollector();
        }
        return instance;
    }
}
