package com.raltatia.datacollection.schedules.periodic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.LocalStore;

import java.util.List;

/**
 * Stores, per alarm name, the time at which the alarm was first scheduled. This database is used by
 * PeriodicReceiver.
 */
public class AlarmDatabase implements LocalStore {

    private enum AlarmColumn implements FieldKey {
        NAME(String.class, 4000),
        LAST_CREATE_TIME(Long.class, 4000);

        final Class type;
        final int version;

        AlarmColumn(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getValueClass() {
            return type;
        }

        @Override
        public int getVersion() {
            return version;
        }

        private static String createColumnDefinition() {
            return ContentValuesUtil.buildColumnDefs(values(),
                    ContentValuesUtil.ColumnSpec.NO_SESSION_SUFFIXES);
        }

        public static List<String> buildUpgradeStatements(int newVersion, int oldVersion,
                String tableName) {
            return ContentValuesUtil.buildAlterStatements(newVersion, oldVersion, tableName, values(),
                    ContentValuesUtil.ColumnSpec.NO_SESSION_SUFFIXES);
        }
    }

    private static final String TAG = AlarmDatabase.class.getSimpleName();

    private static AlarmDatabase instance;
    private static SQLiteDatabase database;
    private static AlarmDbHelper dbHelper;

    private AlarmDatabase(){
        dbHelper = new AlarmDbHelper(AppContext.context);
    }

    public static AlarmDatabase getInstance() {
        // instance double check
        if (instance == null || database == null) {
            synchronized (AlarmDatabase.class) {
                if (instance == null) {
                    instance = new AlarmDatabase();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public AlarmDatabase setLastCreateTime(String name, long alarmTimeToSchedule) {
        database.execSQL(
                "delete from alarms where " + AlarmColumn.NAME + " = ?", new Object[]{name});

        ContentValuesUtil.vacuum(database, "alarms");

        final ContentValues alarmEntry = new ContentValues();
        alarmEntry.put(AlarmColumn.NAME.name(), name);
        alarmEntry.put(AlarmColumn.LAST_CREATE_TIME.name(), alarmTimeToSchedule);
        database.insert("alarms", null, alarmEntry);

        return this;
    }

    public long getLastCreateTime(String name) {
        long lastCreateTime = 0;
        try {

            SQLiteStatement slte = database.compileStatement("select " +
                    AlarmColumn.LAST_CREATE_TIME + " from alarms where " + AlarmColumn.NAME + "=?");
            slte.bindString(1, String.valueOf(name));

            lastCreateTime = slte.simpleQueryForLong();
        } catch (SQLiteDoneException ignored) {
        }
        return lastCreateTime;
    }

    private static String createTableSql() {
        return "create table alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                AlarmColumn.createColumnDefinition() + " )";
    }

    /**
     * Creates table on app install/upgrade
     */
    private static class AlarmDbHelper extends SQLiteOpenHelper {

        AlarmDbHelper(Context context) {
            super(context, "alarms", null, 5060);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (final String statement
                    : AlarmColumn.buildUpgradeStatements(newVersion, oldVersion, "alarms")) {
                db.execSQL(statement);
            }
        }
    }
}
