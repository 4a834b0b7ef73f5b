/*
 * Receives significant-motion callbacks through the SignificantMotionListener setters, keeps
 * whether motion occurred and how long detection took, and writes both into ContentValues, one
 * column per SignificantMotionField constant. Both fields are primitives, so before any callback
 * the row gets false and 0 rather than null. A lazily created shared instance is available through
 * getInstance, but the setters only change the object they are called on. The schedule is EMPTY
 * regardless of the stored values.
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

public class SignificantMotionCollector implements SignificantMotionListener, Measurement, ValueProvider {

    public static enum SignificantMotionField implements FieldKey {
        SIG_MOTION_OCC(3000000, Boolean.class),
        SIG_MOTION_DETECT_DUR(3000000, Long.class);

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

        private SignificantMotionField(int code, Class clazz) {
            valueType = clazz;
            this.code = code;
        }
    }

    /**
     * Default to false and 0 until the listener setters run; values persist until overwritten, so
     * a later row repeats them if no new callback arrives.
     */
    private boolean occurred;
    private long detectDuration;

    @Override
    public void setOccurred(boolean occurred) {
        this.occurred = occurred;
    }

    @Override
    public void setDetectDuration(long detectDuration) {
        this.detectDuration = detectDuration;
    }

    private Object fieldValue(FieldKey f) {

        Object r;
        // A key that is not a SignificantMotionField throws ClassCastException; a null key throws
        // NullPointerException from the switch.
        switch ((SignificantMotionField) f) {
            case SIG_MOTION_OCC:
                r = occurred;
                break;
            case SIG_MOTION_DETECT_DUR:
                // The long is boxed to Long, matching the constant's declared value class.
                r = detectDuration;
                break;
            // No current constant reaches this branch.
            default:
                r = null;
                break;
        }
        return r;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, SignificantMotionField.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(SignificantMotionField.values(), columnSpec);

    }

    @Override
    public ContentValues fillValues(ContentValues cv) {
        for (FieldKey f : SignificantMotionField.values()) {
            ContentValuesUtil.putValue(cv, f.getName(), fieldValue(f));
        }
        return cv;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, ColumnSuffix columnSuffix) {
        for (FieldKey f : SignificantMotionField.values()) {
            ContentValuesUtil.putValue(cv, f.getName() + columnSuffix.getSuffix(), fieldValue(f));
        }
        return cv;
    }

    @Override
    public ScheduleType getSchedule() {
        return ScheduleType.EMPTY;
    }

    private static SignificantMotionCollector instance;

    public static SignificantMotionCollector getInstance() {
        // Created on the first call; later calls return that same object.
        if (instance == null) {
            instance = new SignificantMotionCollector();
        }
        return instance;
    }

}
