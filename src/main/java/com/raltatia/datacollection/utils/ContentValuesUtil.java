/*
 * Helpers that build and maintain SQLite tables from FieldKey descriptions. sqlTypeOf maps a Java
 * class to an SQLite column type name. buildColumnDefs uses it for table column lists, and
 * buildAlterStatements uses it for ADD COLUMN upgrade statements. putValue fills ContentValues by
 * runtime type. trimTable and vacuum keep a table's row count bounded.
 */
package com.raltatia.datacollection.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;

import com.raltatia.datacollection.measurements.MeasurementType;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

public class ContentValuesUtil {

    private static final String TAG = ContentValuesUtil.class.getSimpleName();

    /**
     * The statement runs before it is logged, so a statement that throws is never logged.
     */
    public static void execAndLog(SQLiteDatabase db, String statement) {
        db.execSQL(statement);
        Logger.debug(TAG, statement);
    }

    /**
     * Returns the name of an SqlType for a boxed Java class. String maps to TEXT; Integer, Long
     * and Time map to INTEGER; Double and Float map to REAL; Boolean maps to NUMERIC. Any other
     * class, including primitive classes such as int.class, falls back to TEXT.
     */
    public static String sqlTypeOf(Class type) {
        return (
                type.equals(String.class) ? SqlType.TEXT :
                        type.equals(Integer.class) ? SqlType.INTEGER :
                                type.equals(Time.class) ? SqlType.INTEGER :
                                        type.equals(Long.class) ? SqlType.INTEGER :
                                                type.equals(Double.class) ? SqlType.REAL :
                                                        type.equals(Float.class) ? SqlType.REAL :
                                                                type.equals(Boolean.class) ? SqlType.NUMERIC :
                                                                        SqlType.TEXT
        ).name();
    }

    /**
     * Produces a comma-separated column list such as "a TEXT,b INTEGER". With ADD_SESSION_SUFFIXES
     * each key yields two columns of the key's type, one with the START suffix and one with the
     * END suffix. fieldKeys must not be empty, or the final deleteCharAt gets index -1 and throws.
     */
    public static String buildColumnDefs(FieldKey[] fieldKeys,
                                         ColumnSpec allowSuffixes) {
        StringBuilder b = new StringBuilder();
        for (FieldKey fieldKey : fieldKeys) {
            if (allowSuffixes == ColumnSpec.ADD_SESSION_SUFFIXES) {
                b.append(fieldKey.getName())
                        .append(MeasurementType.ColumnSuffix.START.getSuffix())
                        .append(" ").append(sqlTypeOf(fieldKey.getValueClass())).append(",");
                b.append(fieldKey.getName())
                        .append(MeasurementType.ColumnSuffix.END.getSuffix())
                        .append(" ").append(sqlTypeOf(fieldKey.getValueClass())).append(",");
            } else {
                b.append(fieldKey.getName()).append(" ").append(sqlTypeOf(fieldKey.getValueClass()));
                b.append(",");
            }
        }
        // drop the trailing comma
        b.deleteCharAt(b.length() - 1);
        return b.toString();
    }

    /**
     * Returns one ALTER TABLE ADD COLUMN statement for each key whose version lies in
     * (previousVersion, version]. For example, an upgrade from 3 to 5 adds keys of versions 4 and
     * 5, but not 3 or 6. With ADD_SESSION_SUFFIXES each key gives two statements, START then END.
     * The statements are only returned here; the caller must run them.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public static List<String> buildAlterStatements(int version, int previousVersion,
                                                    String table, FieldKey[] fieldKeys,
                                                    ColumnSpec allowSuffixes) {
        List<String> statements = new ArrayList<String>();
        for (FieldKey fieldKey : fieldKeys) {
            if (fieldKey.getVersion() <= version && fieldKey.getVersion() > previousVersion) {
                if (allowSuffixes == ColumnSpec.ADD_SESSION_SUFFIXES) {
                    String startStatement = "alter table " + table + " add column " +
                            fieldKey.getName() + MeasurementType.ColumnSuffix.START.getSuffix() +
                            " " + sqlTypeOf(fieldKey.getValueClass());
                    statements.add(startStatement);
                    String endStatement = "alter table " + table + " add column " +
                            fieldKey.getName() + MeasurementType.ColumnSuffix.END.getSuffix() +
                            " " + sqlTypeOf(fieldKey.getValueClass());
                    statements.add(endStatement);
                } else {
                    String statement = "alter table " + table + " add column " + fieldKey.getName() +
                            " " + sqlTypeOf(fieldKey.getValueClass());
                    statements.add(statement);
                }
            }
        }
        return statements;
    }

    /**
     * Stores value under key using the ContentValues overload that matches its runtime type, and
     * returns the same object for chaining. A null value is stored as an empty string, not as SQL
     * NULL. Unlisted types such as Short are stored as their toString text.
     */
    public static ContentValues putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.put(key, "");
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else {
            values.put(key, "" + value);
        }
        return values;
    }

    /**
     * Does nothing when localStore is null or the table holds at most maxRows rows. Example: 60000
     * rows with maxRows 50000 gives numberToDelete 35000. The subquery picks the _id at offset
     * 35000 (the 35001st smallest), every smaller _id is deleted, and 25000 rows remain.
     */
    public static void trimTable(LocalStore localStore, String table, long maxRows) {
        if (localStore != null) {
            // get number of rows in table
            String buildCountQuery = "select count(*) from " + table;

            long countRows = DatabaseUtils.longForQuery(localStore.getDatabase(),
                    buildCountQuery, null);

            if (countRows > maxRows) {
                long numberToDelete = countRows - (maxRows / 2);

                // keep only the newest maxRows / 2 rows, by order of insert
                String deleteQuery = "delete from " + table + " where _id < " +
                        "(select _id from " + table + " order by _id asc limit " + numberToDelete + ", 1)";
                localStore.getDatabase().execSQL(deleteQuery);

                // Vacuum runs only after a delete, so a table under the limit costs just the count
                // query.
                vacuumTable(localStore, table);
            }
        }
    }

    public static void vacuumTable(LocalStore localStore, String table) {
        vacuum(localStore.getDatabase(), table);
    }

    /**
     * Disk and other SQLite errors are logged and swallowed, so a failed vacuum never aborts the
     * trim that called it.
     */
    public static void vacuum(SQLiteDatabase db, String table) {
        try {
            db.execSQL("vacuum"); // takes a schema name, not a table: compacts the whole file
        } catch (SQLiteDiskIOException ioException) {
            Logger.warn(TAG, "SQLiteDiskIOException while vacuuming", ioException);
        } catch (SQLiteException exception) {
            Logger.warn(TAG, "SQLiteException while vacuuming - table may not exist", exception);
        }
    }

    //used as a default limit to not overfill the database
    public static void trimTableToDefault(LocalStore localStore, String table) {
        // Once a table passes 50000 rows, this trims it to 25000.
        trimTable(localStore, table, 50000L);
    }

    /**
     * sqlTypeOf uses these constant names directly as the SQL type words.
     */
    private enum SqlType {
        TEXT, INTEGER, REAL, NUMERIC
    }

    /**
     * Chooses whether each FieldKey becomes one column or a START/END pair, in both
     * buildColumnDefs and buildAlterStatements.
     */
    public enum ColumnSpec {
        ADD_SESSION_SUFFIXES, NO_SESSION_SUFFIXES
    }

}
