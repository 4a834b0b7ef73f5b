/*
 * Carries the device's public IP address, as text, into the PUBLIC_IP column of a row. setPublicIp
 * writes the address both to the receiving object and to a lazily created shared instance, so
 * getInstance offers the most recent address passed to setPublicIp on any object. fillValues and
 * fillValuesWithSuffix read the field through getValue. The static helpers pass the column enum to
 * ContentValuesUtil for column definitions and upgrade statements.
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

public class PublicIpData implements Measurement, ValueProvider {

    
    private String sourceId;
    /**
     * PublicIpMeasurement calls setPublicIp from a worker thread, so volatile makes the written
     * address visible to whichever thread later fills the row.
     */
    private volatile String publicIp;

    private static PublicIpData instance;

    public enum PublicIpColumn implements FieldKey {
        PUBLIC_IP(3006000, String.class);


        Class valueType;
        int version;

        PublicIpColumn(int version, Class valueType) {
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

    public PublicIpData() {
    }

    /**
     * A null address also overwrites the shared instance's address with null. When this is called
     * on the shared instance itself, both writes hit the same field.
     */
    public void setPublicIp(String ip) {
        this.publicIp = ip;
        getInstance().publicIp = ip;
    }



    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }


    @Override
    public ContentValues fillValues(ContentValues values) {
        for (FieldKey key : PublicIpColumn.values()){
            ContentValuesUtil.putValue(values, key.getName(), getValue(key));
        }

        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values,
            MeasurementType.ColumnSuffix columnSuffix) {
        for (FieldKey key : PublicIpColumn.values()){
            ContentValuesUtil.putValue(values, key.getName() + columnSuffix.getSuffix(), getValue(key));
        }

        return values;
    }

    @Override
    public ScheduleType getSchedule() {
        return ScheduleType.EMPTY;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, PublicIpColumn.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(PublicIpColumn.values(), columnSpec);
    }


    /**
     * Returns null for any key other than PUBLIC_IP, and also while no address has been set, in
     * which case the column gets null.
     */
    private Object getValue(FieldKey key) {

        Object value = null;

        if (key== PublicIpColumn.PUBLIC_IP) {
            value =  publicIp;
        }

        return value;
    }

    /**
     * The shared instance is created on the first call, whether that comes from a caller or from
     * any setPublicIp, and is reused afterwards.
     */
    public static PublicIpData getInstance() {
        if (instance == null) {
            instance = new PublicIpData();
        }

        return instance;
    }

}
