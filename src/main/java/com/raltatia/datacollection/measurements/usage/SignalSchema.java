/*
 * Defines the signal table's columns with the version each was added in, and delegates building
 * its column definitions and its create or upgrade statements to ContentValuesUtil. Unlike
 * DataUsageSchema, createStatements has no special case for older target versions.
 */
package com.raltatia.datacollection.measurements.usage;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;

import java.util.List;

public class SignalSchema {
    public enum SignalColumn implements FieldKey {
        /**
         * TIME, NETWORK_TYPE and SAMPLES carry version 4016, while NETWORK_TYPE_INT, SS_STATE and
         * SS_ROAMING carry 4036.
         */
        TIME(4016, Long.class),
        NETWORK_TYPE(4016, String.class),
        NETWORK_TYPE_INT(4036, String.class),
        SS_STATE (4036, Integer.class),
        SS_ROAMING (4036, Integer.class),
        SAMPLES(4016, Long.class);

        final Class valueType;
        final int version;

        SignalColumn(int version, Class valueType) {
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

    public static List<String> createStatements(int from, int to, String tableName, ColumnSpec columnSpec) {
        // The from and to arguments are passed to ContentValuesUtil in the order received,
        // together with every SignalColumn.
        return ContentValuesUtil.buildAlterStatements(from, to, tableName, SignalColumn.values(), columnSpec);
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(SignalColumn.values(), columnSpec);
    }
    
}
