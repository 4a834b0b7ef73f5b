/*
 * The library's SQLite store of measurement rows: one table per kind of row (core readings,
 * problem reports, Wi-Fi scan records, cell scan records, background speed tests), each built
 * from its column keys.
 */
package com.raltatia.datacollection.measurements.base;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.LocalStore;
import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.SpeedMeasurementResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MeasurementDatabase extends SQLiteOpenHelper implements LocalStore {

    /** The DB_VRS_CODE of VersionInfo. */
    public static final int VERSION = 3022000;

    private static MeasurementDatabase instance;

    public static synchronized MeasurementDatabase getInstance() {
        if (instance == null) {
            instance = new MeasurementDatabase();
        }
        return instance;
    }

    private MeasurementDatabase() {
        super(AppContext.context, "measurements", null, VERSION);
    }

    /** Each table's column keys: the core columns first, then the row's own. */
    static Map<String, FieldKey[][]> tables() {
        Map<String, FieldKey[][]> tables = new LinkedHashMap<>();
        tables.put(CoreMeasurement.TABLE, CoreMeasurement.rowKeys());
        tables.put(CoreMeasurement.REPORT_TABLE, CoreMeasurement.reportKeys());
        tables.put(CoreMeasurement.WIFISCAN_TABLE, CoreMeasurement.wifiScanKeys());
        tables.put(CoreMeasurement.CELLSCAN_TABLE, CoreMeasurement.cellScanKeys());
        tables.put(SpeedMeasurementResult.TABLE, new FieldKey[][] {SpeedMeasurementResult.keys()});
        return tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Map.Entry<String, FieldKey[][]> table : tables().entrySet()) {
            List<String> columns = new ArrayList<>();
            for (FieldKey[] keys : table.getValue()) {
                columns.add(ContentValuesUtil.buildColumnDefs(keys, ColumnSpec.NO_SESSION_SUFFIXES));
            }
            ContentValuesUtil.execAndLog(db, "create table " + table.getKey()
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + String.join(",", columns) + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Map.Entry<String, FieldKey[][]> table : tables().entrySet()) {
            for (FieldKey[] keys : table.getValue()) {
                for (String statement : ContentValuesUtil.buildAlterStatements(newVersion,
                        oldVersion, table.getKey(), keys, ColumnSpec.NO_SESSION_SUFFIXES)) {
                    ContentValuesUtil.execAndLog(db, statement);
                }
            }
        }
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }
}
