/*
 * Holds one user problem report and writes it as the RP_ columns of a row. The report covers
 * problem type and subtype, sentiment, free-text detail, an optional manual location with its
 * indoor or outdoor context, and an app quality block. fillValues and fillValuesWithSuffix walk
 * ReportColumn in declaration order and fetch each value through the switch in getValue. The app
 * quality fields are written only by the save method of a ReportBuilder from newBuilder. The
 * static helpers pass the column enum, with the version each column was added in, to
 * ContentValuesUtil for definitions and upgrade statements.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.List;

public class ReportProblemMeasurement implements Measurement, ValueProvider {

    /**
     * Unset primitive fields give 0 or false in their columns, never null; unset object fields
     * give null.
     */
    private String problemType;
    private int problemTypeInt;
    private String problemSubtype;
    private int problemSubtypeInt;
    private boolean sentimentAdj;
    private String sentiment;
    private int sentimentInt;
    private boolean detailAdj;
    private String detail;
    private boolean locationAdj;
    private double manualLat;
    private double manualLng;
    /**
     * Written to RP_MAN_LOC_CONTEXT as its integer code, or as null while unset.
     */
    private LocationContext locationContext;


    private String appqoePackage;
    private String appqoeActivity;
    /**
     * Boxed so the column can be null before save. After save it always holds a number, because
     * the builder's lastUsed is a primitive int.
     */
    private Integer appqoeLastUsed;
    private String appqoeExperience;
    private String appqoeComment;

    public enum ReportColumn implements FieldKey {
        RP_PROBLEM_TYPE(3000000, String.class),
        RP_PROBLEM_TYPE_INT(3000000, Integer.class),
        RP_PROBLEM_SUBTYPE(3000000, String.class),
        RP_PROBLEM_SUBTYPE_INT(3000000, Integer.class),
        RP_SENTIMENT_ADJ(3000000, Boolean.class),
        RP_SENTIMENT(3000000, String.class),
        RP_SENTIMENT_INT(3000000, Integer.class),
        RP_DETAIL_ADJ(3000000, Boolean.class),
        RP_DETAIL(3000000, String.class),
        RP_LOC_ADJ(3000000, Boolean.class),
        RP_MAN_LAT(3000000, Double.class),
        RP_MAN_LNG(3000000, Double.class),

        /**
         * Columns carry the version they were added in: the base set at 3000000, the location
         * context at 3019000 and the app quality block at 3022000.
         */
        RP_MAN_LOC_CONTEXT(3019000, Integer.class),

        RP_APPQOE_PACKAGE(3022000, String.class),
        RP_APPQOE_ACTIVITY(3022000, String.class),
        RP_APPQOE_LAST_USED(3022000, Integer.class),
        RP_APPQOE_EXPERIENCE(3022000, String.class),
        RP_APPQOE_COMMENT(3022000, String.class);

        Class valueType;
        int version;

        ReportColumn(int version, Class valueType) {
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
     * Maps the reported surroundings to the stored code: UNKNOWN is -1, INDOORS is 0 and OUTDOORS
     * is 1.
     */
    public enum LocationContext {
        UNKNOWN(-1),
        INDOORS(0),
        OUTDOORS(1);

        /**
         * The -1 initializer is replaced by the constructor argument for each constant.
         */
        private int code = -1;

        LocationContext(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }


    @Override
    public ContentValues fillValues(ContentValues values) {
        for (FieldKey key : ReportColumn.values()){
            ContentValuesUtil.putValue(values, key.getName(), getValue(key));
        }

        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values,
            MeasurementType.ColumnSuffix columnSuffix) {
        for (FieldKey key : ReportColumn.values()){
            // The suffix is appended to every column name, so suffix S gives RP_DETAIL + S, and so
            // on for all eighteen columns.
            ContentValuesUtil.putValue(values, key.getName() + columnSuffix.getSuffix(), getValue(key));
        }

        return values;
    }

    @Override
    public ScheduleType getSchedule() {
        return null;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, ReportColumn.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(ReportColumn.values(), columnSpec);
    }


    private Object getValue(FieldKey key) {

        Object value = null;

        // The key must be a ReportColumn; any other FieldKey fails the cast with
        // ClassCastException. Primitive fields are autoboxed, so problemTypeInt 0 is returned as
        // Integer 0.
        ReportColumn column = (ReportColumn) key;

        switch(column) {
            case RP_PROBLEM_TYPE: {
                value = problemType;
                break;
            }
            case RP_PROBLEM_TYPE_INT: {
                value = problemTypeInt;
                break;
            }
            case RP_PROBLEM_SUBTYPE: {
                value = problemSubtype;
                break;
            }
            case RP_PROBLEM_SUBTYPE_INT: {
                value = problemSubtypeInt;
                break;
            }
            case RP_SENTIMENT_ADJ: {
                value = sentimentAdj;
                break;
            }
            case RP_SENTIMENT: {
                value = sentiment;
                break;
            }
            case RP_SENTIMENT_INT: {
                value = sentimentInt;
                break;
            }
            case RP_DETAIL_ADJ: {
                value = detailAdj;
                break;
            }
            case RP_DETAIL: {
                value = detail;
                break;
            }
            case RP_LOC_ADJ: {
                value = locationAdj;
                break;
            }
            case RP_MAN_LAT: {
                value = manualLat;
                break;
            }
            case RP_MAN_LNG: {
                value = manualLng;
                break;
            }
            case RP_MAN_LOC_CONTEXT: {
                // A report with no location context stores null here, not UNKNOWN's -1.
                if (locationContext != null) {
                    value = locationContext.getCode();
                }
                break;
            }

            case RP_APPQOE_PACKAGE: {
                value = appqoePackage;
                break;
            }
            case RP_APPQOE_ACTIVITY: {
                value = appqoeActivity;
                break;
            }
            case RP_APPQOE_LAST_USED: {
                value = appqoeLastUsed;
                break;
            }
            case RP_APPQOE_EXPERIENCE: {
                value = appqoeExperience;
                break;
            }
            case RP_APPQOE_COMMENT: {
                value = appqoeComment;
                break;
            }
        }

        return value;
    }

    /**
     * Each call returns a new builder bound to this report; nothing reaches the report until save
     * is called.
     */
    public ReportBuilder newBuilder() {
        return new ReportBuilder();
    }

    /**
     * A non-static inner class, so save writes straight into the enclosing report's fields.
     */
    public class ReportBuilder {
        private final String TAG = ReportBuilder.class.getSimpleName();

        String appPackage;
        String appActivity;
        /**
         * Starts at 0, which isComplete treats as missing.
         */
        int lastUsed;
        String experience;
        String comment;

        public ReportBuilder setAppPackage(String appPackage) {
            this.appPackage = appPackage;
            return this;
        }

        public ReportBuilder setAppActivity(String appActivity) {
            this.appActivity = appActivity;
            return this;
        }

        public ReportBuilder setLastUsed(int lastUsed) {
            this.lastUsed = lastUsed;
            return this;
        }

        public ReportBuilder setExperience(String experience) {
            this.experience = experience;
            return this;
        }

        public ReportBuilder setComment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Stores the values even when isComplete fails, and only logs a warning. Example: package,
         * activity and experience are set but setLastUsed is never called, so lastUsed is 0.
         * isComplete returns false, the warning is logged, and appqoeLastUsed becomes 0. A second
         * save overwrites all five fields, writing null for any string setter that was not called.
         */
        public void save() {
            if (!isComplete()) {
                Logger.warn(TAG, "Report missing a parameter, store anyway");
            }

            appqoePackage = appPackage;
            appqoeActivity = appActivity;
            appqoeLastUsed = lastUsed;
            appqoeExperience = experience;
            appqoeComment = comment;
        }

        /**
         * Requires a non-empty package, activity and experience and a lastUsed above zero. Every
         * check runs, and any single failure makes the result false.
         */
        boolean isComplete() {
            boolean complete = true;
            if (appPackage == null || appPackage.isEmpty()) {
                complete = false;
            }
            if (appActivity == null || appActivity.isEmpty()) {
                complete = false;
            }
            if (lastUsed <= 0) {
                complete = false;
            }
            if (experience == null || experience.isEmpty()) {
                complete = false;
            }
            // The comment is optional
            return complete;
        }
    }


}
