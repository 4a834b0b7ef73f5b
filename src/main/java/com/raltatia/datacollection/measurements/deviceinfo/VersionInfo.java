/*
 * Supplies the version fields stored with each measurement. VersionProperty lists them,
 * ContentValuesUtil derives the column definitions and upgrade ALTER statements from that list,
 * and addVersionValues fills a ContentValues row with their current values. Adding a constant
 * therefore adds a column, a value and an upgrade entry together, provided getVersionProperty also
 * gets a case for it.
 */
package com.raltatia.datacollection.measurements.deviceinfo;

import android.content.ContentValues;

import com.raltatia.datacollection.DcVersion;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.measurements.base.MeasurementDatabase;

import java.util.List;

public class VersionInfo {

    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec){
        return ContentValuesUtil.buildColumnDefs(VersionProperty.values(), columnSpec);
    }

    /**
     * The argument order is newVersion before oldVersion, and it is passed through unchanged.
     */
    public static List<String> getUpgradeStatements(int newVersion, int oldVersion, String tableName, ContentValuesUtil.ColumnSpec columnSpec){
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, VersionProperty.values(), columnSpec);
    }

    /**
     * Mutates and returns the given instance, adding one entry per constant keyed by its name.
     */
    public static ContentValues addVersionValues(ContentValues values){
        for (VersionProperty s : VersionProperty.values()) {
            ContentValuesUtil.putValue(values, s.getName(), getVersionProperty(s));
        }
        return values;
    }

    /**
     * The key must be a VersionProperty; any other FieldKey fails the cast with
     * ClassCastException. A constant without a case returns null.
     */
    public static Object getVersionProperty(FieldKey key){
        switch ((VersionProperty) key) {
            case APP_VRS_CODE:
                // Same literal as DeviceInfo.getAppVersion; the two are kept in separate places.
                return "5.13";
            case DC_VRS_CODE:
                return DcVersion.VERSION +"";
            case DB_VRS_CODE:
                return MeasurementDatabase.VERSION;
            case ANDROID_VRS:
                return android.os.Build.VERSION.RELEASE;
            case ANDROID_SDK:
                // Boxed as Integer, matching the declared value class of ANDROID_SDK.
                return android.os.Build.VERSION.SDK_INT;
        }

        return null;
    }

    /**
     * Each constant pairs a version number with a declared value class, in the same layout as
     * DeviceProperty.
     */
    public enum VersionProperty implements FieldKey {
        APP_VRS_CODE(3000000, String.class),
        DC_VRS_CODE(3000000, String.class),
        DB_VRS_CODE(3003000, String.class),
        ANDROID_VRS(3000000, String.class),
        ANDROID_SDK(3000000, Integer.class);

        Class valueType;
        int minVersion;

        VersionProperty(int minVersion, Class valueType){
            this.valueType = valueType;
            this.minVersion = minVersion;
        }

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
            return minVersion;
        }
    }
}
