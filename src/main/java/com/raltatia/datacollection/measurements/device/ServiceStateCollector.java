/*
 * Reads carrier and registration details from the most recently set ServiceState and writes them
 * into ContentValues, one column per ServiceStateField constant, with an optional column-name
 * suffix. Values are read from the stored object each time fillValues or fillValuesWithSuffix
 * runs, not when setServiceState is called. Until a non-null state is set, every field comes out
 * null. The schedule is EMPTY whatever the state.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;
import android.telephony.ServiceState;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.measurements.MeasurementType.ColumnSuffix;
import com.raltatia.datacollection.measurements.triggers.Measurement;
import com.raltatia.datacollection.measurements.triggers.ValueProvider;
import com.raltatia.datacollection.schedules.ScheduleCondition.ScheduleType;

import java.util.List;

/**
 * Turns off Android lint's resource-type checks for the whole class.
 */
@SuppressWarnings("ResourceType")
public class ServiceStateCollector implements Measurement, ValueProvider {

    private static final String TAG = ServiceStateCollector.class.getSimpleName();

    /**
     * All six constants carry the same code, so getVersion returns the same number for each; the
     * constant name is the column name.
     */
    public enum ServiceStateField implements FieldKey {
        SS_OPERATOR_ALPHA(3000000, String.class),
        SS_OPERATOR_ALPHA_LNG(3000000, String.class),
        SS_IS_MANUAL(3000000, Boolean.class),
        SS_OPERATOR_NUM(3000000, String.class),
        SS_ROAMING(3000000, Integer.class),
        SS_STATE(3000000, Integer.class);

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

        private ServiceStateField(int code, Class clazz) {
            valueType = clazz;
            this.code = code;
        }
    }

    /**
     * Holds the reference passed to setServiceState; null until then, or after null is passed.
     */
    private ServiceState serviceState;

    public void setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState;
    }

    @Override
    public ContentValues fillValues(ContentValues cv) {
        // Every constant is written, so with no state set each column receives null; how a null is
        // stored is up to ContentValuesUtil.putValue.
        for (FieldKey f : ServiceStateField.values()) {
            ContentValuesUtil.putValue(cv, f.getName(), fieldValue(f));
        }
        return cv;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues cv, ColumnSuffix columnSuffix) {
        for (FieldKey f : ServiceStateField.values()) {
            ContentValuesUtil.putValue(cv, f.getName() + columnSuffix.getSuffix(), fieldValue(f));
        }
        return cv;
    }

    /**
     * The cast requires a ServiceStateField; another FieldKey type throws ClassCastException, but
     * only once serviceState is non-null, since the null check comes first.
     */
    public Object fieldValue(FieldKey f) {
        Object r = null;
        if (serviceState != null) {
            switch ((ServiceStateField) f) {
                case SS_OPERATOR_ALPHA:
                    // Short and long operator names go to separate columns, SS_OPERATOR_ALPHA and
                    // SS_OPERATOR_ALPHA_LNG.
                    r = serviceState.getOperatorAlphaShort();
                    break;

                case SS_OPERATOR_ALPHA_LNG:
                    r = serviceState.getOperatorAlphaLong();
                    break;

                case SS_IS_MANUAL:
                    r = serviceState.getIsManualSelection();
                    break;

                case SS_OPERATOR_NUM:
                    r = serviceState.getOperatorNumeric();
                    break;

                case SS_ROAMING:
                    r = serviceState.getRoaming();
                    break;

                case SS_STATE:
                    r = serviceState.getState();
                    break;

                default:
                    break;
            }
        }
        return r;
    }

    public static List<String> createStatements(int newVersion, int oldVersion, String tableName, ColumnSpec columnSpec) {
        return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, ServiceStateField.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(ServiceStateField.values(), columnSpec);
    }

    @Override
    public ScheduleType getSchedule() {
        return ScheduleType.EMPTY;
    }
}
