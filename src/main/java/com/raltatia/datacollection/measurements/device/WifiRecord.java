/*
 * Turns one Wi-Fi scan result into a row of ContentValues keyed by the WifiField enum, together
 * with the timestamp and name of the measurement context. fillValues walks every WifiField and
 * asks getValue, which reads the matching public field or method of the held ScanResult. Fields
 * added to ScanResult after Lollipop MR1 are read only on later platforms and come back null
 * otherwise. The static helpers build the table columns and upgrade statements from the same enum.
 */
package com.raltatia.datacollection.measurements.device;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.net.wifi.ScanResult;
import android.os.Build;

import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.Logger;

import java.util.List;

public class WifiRecord implements Measurement {
    /**
     * Log tag, taken from the class's simple name.
     */
    private static final String TAG = WifiRecord.class.getSimpleName();
    private ScanResult scanResult;
    private long timestamp;

    private String name;

    /**
     * The ScanResult is held as is and read only when fillValues runs, so its values at that time
     * are what gets stored.
     */
    public WifiRecord(MeasurementContext instruction, ScanResult scanResult) {
        this.scanResult = scanResult;
        Logger.log(TAG, "instruction.getTime() " , instruction.getTimestamp());
        this.timestamp = instruction.getTimestamp();
        name = instruction.getName();
    }

    /**
     * Writes the instruction name, then one entry per WifiField in enum order; values that
     * getValue returns as null are still passed to putValue.
     */
    @Override
    public ContentValues fillValues(ContentValues values) {
        values.put("name", name);

        for(FieldKey field : WifiField.values()) {
            ContentValuesUtil.putValue(values, field.getName(), getValue(field));
        }

        return values;
    }

    @Override
    public ScheduleCondition.ScheduleType getSchedule() {
        return ScheduleCondition.ScheduleType.EMPTY;
    }

    /**
     * The old and new versions are passed with every WifiField's version code to ContentValuesUtil
     * to produce this table's ALTER statements.
     */
    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, WifiField.values(), columnSpec);
    }

    /**
     * Core measurement columns first, then the Wi-Fi columns, joined by a comma into one
     * definition clause.
     */
    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(CoreMeasurement.CoreField.values(), columnSpec)
                + ", " + ContentValuesUtil.buildColumnDefs(WifiField.values(), columnSpec);
    }

    /**
     * Casts to WifiField, so a key from another enum throws ClassCastException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private Object getValue(FieldKey field) {
        switch ((WifiField) field) {
            case TIME:
                return timestamp;
            case WFS_BSSID:
                return scanResult.BSSID;
            case WFS_SSID:
                return scanResult.SSID;
            case WFS_CAPABILITIES:
                return scanResult.capabilities;
            case WFS_CENTER_FQ_0:
                // Lollipop MR1 is API 22, so this branch runs from API 23 (Marshmallow) on; on
                // older platforms the break falls through to the null return below.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return scanResult.centerFreq0;
                }
                break;
            case WFS_CENTER_FQ_1:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return scanResult.centerFreq1;
                }
                break;
            case WFS_FQ:
                return scanResult.frequency;
            case WFS_80211MC:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return scanResult.is80211mcResponder();
                }
                break;
            case WFS_PASSPOINT:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return scanResult.isPasspointNetwork();
                }
                break;
            case WFS_LEVEL:
                return scanResult.level;
            case WFS_CHANNEL_WD:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return scanResult.channelWidth;
                }
                break;
            case WFS_OPERATOR_NAME:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return scanResult.operatorFriendlyName;
                }
                break;
            case WFS_VENUE_NAME:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return scanResult.venueName;
                }
                break;
        }

        // Reached by every version-gated field on platforms that do not reach the check above.
        return null;
    }

    /**
     * Each constant names a column, its value type and the version code that getVersion reports;
     * all constants here share one version code.
     */
    public enum WifiField implements FieldKey {
        TIME(3000000, Long.class),
        WFS_BSSID(3000000, String.class),
        WFS_SSID(3000000, String.class),
        WFS_CAPABILITIES(3000000, String.class),
        WFS_CENTER_FQ_0(3000000, Integer.class),
        WFS_CENTER_FQ_1(3000000, Integer.class),
        WFS_CHANNEL_WD(3000000, Integer.class),
        WFS_FQ(3000000, Integer.class),
        WFS_80211MC(3000000, Boolean.class),
        WFS_PASSPOINT(3000000, Boolean.class),
        WFS_LEVEL(3000000, Integer.class),
        WFS_OPERATOR_NAME(3000000, String.class),
        WFS_VENUE_NAME(3000000, String.class);


        int code;

        @Override
        public String getName() {
            return name();
        }

        Class valueClass;


        @Override
        public Class getValueClass() {
            return valueClass;
        }

        WifiField(int code, Class valueClass) {
            this.valueClass = valueClass;
            this.code = code;
        }

        @Override
        public int getVersion() {
            return code;
        }
    }

}
