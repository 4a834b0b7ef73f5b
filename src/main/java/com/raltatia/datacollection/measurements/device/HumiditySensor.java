/*
 * Holds the latest relative humidity reading and its accuracy, set through the HumiditySink
 * setters, and writes both into a ContentValues row under the HumidityField names. getInstance
 * creates one shared instance on the first call and returns it afterwards, so setters and fill
 * calls made through it see the same values. Both floats start at 0, so filling before any setter
 * has run writes zeros.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;

import java.util.List;

public class HumiditySensor
        implements HumiditySink, Measurement, ValueProvider {
    private static HumiditySensor instance;

    private float humidity;
    private float humidityAccuracy;

    @Override
    public void setHumidity(float aHumidity){
        this.humidity = aHumidity;
    }

    @Override
    public void setHumidityAccuracy(float aHumidityAccuracy){
        this.humidityAccuracy = aHumidityAccuracy;
    }

    @Override
    public ContentValues fillValues(ContentValues initialValues){
        // Writes both fields in declaration order, HUMIDITY then HUMIDITY_ACC.
        for(FieldKey field : HumidityField.values()){
            ContentValuesUtil.putValue(initialValues, field.getName(), getFieldValue(field));
        }

        return initialValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues initialValues, MeasurementType.ColumnSuffix suffix){
        // Same as fillValues, with the suffix appended to each column name.
        for(FieldKey field : HumidityField.values()){
            ContentValuesUtil.putValue(initialValues, field.getName() + suffix.getSuffix(), getFieldValue(field));
        }
        return initialValues;
    }

    @Override
    public ScheduleCondition.ScheduleType getSchedule(){
        return ScheduleCondition.ScheduleType.EMPTY;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, HumiditySensor.HumidityField.values(), columnSpec);
    }

    public static String getColumnDefinitions(ContentValuesUtil.ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(HumiditySensor.HumidityField.values(), columnSpec);
    }

    /* Private Methods */

    private Object getFieldValue(FieldKey aKey){
        // The float fields are autoboxed, so HUMIDITY and HUMIDITY_ACC are never null; the cast
        // below throws ClassCastException for any key that is not a HumidityField.
        Float value = null;

        switch((HumidityField)aKey) {
            case HUMIDITY:
                value = humidity;
                break;
            case HUMIDITY_ACC:
                value = humidityAccuracy;
                break;
        }

        return value;
    }

    /**
     * Column keys named after the constants; both fields share version code 3000000.
     */
    public enum HumidityField implements FieldKey {
        HUMIDITY(3000000, Float.class),
        HUMIDITY_ACC(3000000, Integer.class);

        Class valueType;
        int code;

        HumidityField(int code, Class valueType){
            this.valueType = valueType;
            this.code = code;
        }

        @Override
        public String getName(){
            return this.name();
        }

        @Override
        public Class getValueClass(){
            return valueType;
        }

        @Override
        public int getVersion(){
            return code;
        }
    }

    /**
     * Creates the shared instance on the first call; the static field then keeps it for the life
     * of the process.
     */
    public static HumiditySensor getInstance(){
        if (instance == null){
            instance = new HumiditySensor();
        }
        return instance;
    }
}
