/*
 * Holds the latest step state pushed in through the StepSink setters, namely whether a step
 * occurred and how long detection took, and writes both as row values on request. One shared
 * instance is handed out by getInstance, so whoever feeds the setters and whoever fills rows see
 * the same fields. Values are reported as they were last set, with no reset after a row is filled.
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

public class StepDetector implements StepSink, Measurement, ValueProvider {
    /**
     * False until setStepOccurred is called; the value is not cleared after reading, so it repeats
     * in later rows until set again.
     */
    private boolean stepOccurred;

    /**
     * Zero until setStepDetectDuration is called.
     */
    private long stepDetectDuration;

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (StepDetector.StepField key : StepDetector.StepField.values()) {
            ContentValuesUtil.putValue(contentValues, key.getName(), getValue(key));
        }
        return contentValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues,
                                                MeasurementType.ColumnSuffix columnSuffix) {
        // Each column name has the suffix appended, so one row can hold several step measurements.
        for (StepDetector.StepField key : StepDetector.StepField.values()) {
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
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName,
                StepDetector.StepField.values(), columnSpec);
    }

    @Nullable
    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(StepDetector.StepField.values(), columnSpec);
    }

    @Override
    public void setStepOccurred(boolean stepOccurred) {
        this.stepOccurred = stepOccurred;
    }

    @Override
    public void setStepDetectDuration(long stepDetectDuration) {
        this.stepDetectDuration = stepDetectDuration;
    }

    /**
     * Both fields are primitives, so the value is never null; they are boxed to Boolean and Long.
     */
    private Object getValue(FieldKey key) {
        Object value = null;
        switch ((StepField) key) {
            case STEP_OCC:
                value = stepOccurred;
                break;
            case STEP_DETECT_DUR:
                value = stepDetectDuration;
                break;
        }
        return value;
    }

    /**
     * Both fields carry version 3000000, and each name is also its column name.
     */
    public enum StepField implements FieldKey{
        /**
         * Step occurred
         */
        STEP_OCC               (3000000, Boolean.class),

        /**
         * Step Detection Duration
         */
        STEP_DETECT_DUR        (3000000, Long.class);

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

        StepField(int version, Class valueClass) {
            this.valueClass = valueClass;
            this.version = version;
        }
    }

    private static StepDetector instance;
    /**
     * Lazily created on the first call and returned unchanged afterwards.
     */
    public static StepDetector getInstance() {
        if (instance == null) {
            instance = new StepDetector();
        }
        return instance;
    }
}
