/*
 * Records whether the app holds three runtime permissions (coarse location, fine location and
 * reading phone state) as integer columns of a row. Nothing is stored on the object. Each
 * fillValues or fillValuesWithSuffix call walks the column enum, and getValue asks
 * ContextCompat.checkSelfPermission against AppContext.context at that moment, so two fills can
 * differ if a permission changes in between. The static helpers pass the same enum to
 * ContentValuesUtil for column definitions and upgrade statements.
 */
package com.raltatia.datacollection.measurements.device;

import android.Manifest;
import android.content.ContentValues;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.List;

public class PermissionMeasurement implements Measurement, ValueProvider {
    private static final String TAG = PermissionMeasurement.class.getSimpleName();

    public enum PermissionColumn implements FieldKey {
        PM_ACCESS_COARSE_LOCATION(3015000, Integer.class),
        PM_ACCESS_FINE_LOCATION(3015000, Integer.class),
        PM_READ_PHONE_STATE(3015000, Integer.class);

        int version;
        Class valueType;

        PermissionColumn(int version, Class valueType) {
            this.version = version;
            this.valueType = valueType;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getValueClass() {
            return this.valueType;
        }

        @Override
        public int getVersion() {
            return this.version;
        }
    }

    public PermissionMeasurement() {}

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (FieldKey key : PermissionColumn.values()){
            ContentValuesUtil.putValue(values, key.getName(), getValue(key));
        }

        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values,
            MeasurementType.ColumnSuffix columnSuffix) {
        for (FieldKey key : PermissionColumn.values()){
            // The suffix is appended to each name, so suffix S turns PM_READ_PHONE_STATE into
            // PM_READ_PHONE_STATE + S.
            ContentValuesUtil.putValue(values, key.getName() + columnSuffix.getSuffix(), getValue(key));
        }

        return values;
    }

    @Override
    public ScheduleType getSchedule() {
        return ScheduleType.EMPTY;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName,
            ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, PermissionColumn.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(PermissionColumn.values(), columnSpec);
    }

    /**
     * Returns the checkSelfPermission result, which is PackageManager.PERMISSION_GRANTED (0) or
     * PERMISSION_DENIED (-1). The key must be a PermissionColumn: the cast throws
     * ClassCastException for any other FieldKey, and a null key throws NullPointerException at the
     * switch.
     */
    public Object getValue(FieldKey key) {

        PermissionColumn column = (PermissionColumn) key;
        Integer hasPermission = null;

        switch(column) {
            case PM_ACCESS_COARSE_LOCATION: {
                // AppContext.context must already hold a non-null Context when a row is filled,
                // because the permission check runs against it.
                hasPermission = ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            }
            case PM_ACCESS_FINE_LOCATION: {
                hasPermission = ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            }
            case PM_READ_PHONE_STATE: {
                hasPermission = ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.READ_PHONE_STATE);
                break;
            }
        }

        return hasPermission;
    }


}
