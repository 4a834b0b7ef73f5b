/*
 * Defines the data usage table's columns (time, connection type, direction, and min, max and
 * total), all added at version 3012000, and builds the SQL to create or upgrade the table.
 * Depending on the target version, createStatements either emits one fixed CREATE TABLE or hands
 * the column enum to ContentValuesUtil. getColumnDefinitions returns the bare column list for a
 * given spec.
 */
package com.raltatia.datacollection.measurements.usage;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;

import java.util.ArrayList;
import java.util.List;

public class DataUsageSchema {
    public enum UsageColumn implements FieldKey {
        TIME(3012000, Long.class),
        NETWORK_CONNECTION_TYPE(3012000, String.class),
        DIRECTION(3012000, String.class),
        MIN(3012000, Long.class),
        MAX(3012000, Long.class),
        TOTAL(3012000, Long.class);

        final Class valueType;
        final int version;

        UsageColumn(int version, Class valueType) {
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
        List<String> sql;

        // Target versions before 3012000 get the columns without session suffixes
        if(to < 3012000) {
            // The columnSpec argument is ignored in this branch, and the list holds exactly one
            // statement. Example: to = 3011000 with table name T gives CREATE TABLE T (_id INTEGER
            // PRIMARY KEY AUTOINCREMENT, followed by the unsuffixed column definitions and a
            // closing parenthesis.
            String columns = " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                getColumnDefinitions(ColumnSpec.NO_SESSION_SUFFIXES) +
                " )";

            sql = new ArrayList<>();
            sql.add("CREATE TABLE " + tableName + columns);
        } else {
            // Create the table from the table spec
            sql = ContentValuesUtil.buildAlterStatements(from, to, tableName, UsageColumn.values(), columnSpec);
        }

        return sql;
    }

    public static String getColumnDefinitions(ColumnSpec columnSpec) {
        return ContentValuesUtil.buildColumnDefs(UsageColumn.values(), columnSpec);
    }

}
