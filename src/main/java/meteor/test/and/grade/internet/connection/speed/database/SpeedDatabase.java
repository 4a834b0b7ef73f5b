/*
 * Stores speed test measurements in a single SQLite table named speed, reached through one
 * process-wide instance whose open helper and writable database are held in static fields.
 * getInstance must be called before any other method, because it builds the helper from the shared
 * application context and opens the database on first use. The table's columns come from
 * VersionInfo, SpeedMeasurementResult and the local Column enum, and the same three sources supply
 * the ALTER statements used on upgrade. Row queries turn cursor rows into SpeedResult objects,
 * while aggregate queries return single numbers and treat a query that yields no row as an empty
 * table.
 */
package meteor.test.and.grade.internet.connection.speed.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.LocalStore;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.device.TimeHolder;
import com.raltatia.datacollection.measurements.SpeedMeasurementResult;
import com.raltatia.datacollection.measurements.deviceinfo.VersionInfo;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.utils.TimeUtils;

import static com.raltatia.datacollection.utils.ContentValuesUtil.ColumnSpec.NO_SESSION_SUFFIXES;

public class SpeedDatabase implements LocalStore {
    /**
     * Shared through static fields, so every caller of getInstance works on the same open
     * database.
     */
    private static SpeedDatabase instance = null;
    private static OpenHelper openHelper = null;
    private static SQLiteDatabase database = null;
    private static final String TAG = SpeedDatabase.class.getSimpleName();

    private SpeedDatabase() {
        // The helper is built from the application-wide context, so it does not depend on any
        // single screen.
        openHelper = new OpenHelper(com.raltatia.datacollection.AppContext.context);
    }

    public static SpeedDatabase getInstance() {
        // The database is opened again if it is null even when the instance already exists; both
        // checks are repeated inside the lock so that only one thread creates each object.
        if (instance == null || database == null) {
            synchronized (SpeedDatabase.class) {
                if (instance == null) {
                    instance = new SpeedDatabase();
                }
                if (database == null) {
                    database = openHelper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Each column carries its value type and the schema version from which it exists; the upgrade
     * builder compares that version with the old and new versions to decide which columns to add.
     */
    public enum Column implements FieldKey {
        KEY_USER_CHOSEN_NAME(String.class,  3021000),
        KEY_APP_PERFORMANCE(String.class,  3022000);

        final Class type;
        final int sinceVersion;

        Column(Class type, int sinceVersion) {
            this.type = type;
            this.sinceVersion = sinceVersion;
        }

        @Override
        public String getName() {
            return super.name();
        }

        @Override
        public Class getValueClass() {
            return type;
        }

        @Override
        public int getVersion() {
            return sinceVersion;
        }

        /**
         * Builds the column definitions without session suffixes, matching the suffix choice used
         * by the other two column sources in the create statement.
         */
        private static String getColumnDefinitions() {
            return ContentValuesUtil.buildColumnDefs(values(), NO_SESSION_SUFFIXES);
        }

        public static List<String> getUpgradeStatements(int newVersion, int oldVersion, String tableName, ContentValuesUtil.ColumnSpec suffixes){
            return ContentValuesUtil.buildAlterStatements(newVersion,  oldVersion,  tableName,  Column.values(), suffixes);
        }
    }

    /**
     * Returns a list so onCreate can run several statements, though it currently holds one create
     * table statement built from the three column sources.
     */
    private static List<String> getCreateTableSql() {
        List<String> list = new ArrayList<String>();
        list.add("create table speed" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + VersionInfo.getColumnDefinitions(NO_SESSION_SUFFIXES) + ","
                + SpeedMeasurementResult.getColumnDefinitions(NO_SESSION_SUFFIXES) + ","
                + Column.getColumnDefinitions()
                + " )");

        return list;
    }


    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }


    public long getLastId() {
        SQLiteStatement statement = database.compileStatement("select max(_id) from speed");
        return statement.simpleQueryForLong();
    }

    private static class OpenHelper extends SQLiteOpenHelper {


        OpenHelper(Context context) {
            // Database file "speed_frontend" at schema version 3022000, the same number used as
            // the sinceVersion of the newest Column entry.
            super(context, "speed" + "_frontend", null, 3022000);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Also reused by dropAndRecreate, so a downgrade or a failed upgrade ends with the
            // current schema and an empty table.
            for(String s: getCreateTableSql()) {
                db.execSQL(s);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int currentVersion, int desiredVersion) {
            Logger.log(TAG, "Will try to downgrade");
            // A downgrade always drops the table and recreates it, which discards all stored rows.
            dropAndRecreate(db);
        }

        private void dropAndRecreate(SQLiteDatabase db) {
            db.execSQL("drop table " + "speed");
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log(TAG, "Will try to upgrade");
            List<String> upgradesDdl = new ArrayList<String>();
            // Collects the ALTER statements from all three column sources before running any of
            // them, in this order.
            upgradesDdl.addAll(SpeedMeasurementResult.getUpgradeStatements(newVersion, oldVersion, "speed", NO_SESSION_SUFFIXES));
            upgradesDdl.addAll(VersionInfo.getUpgradeStatements(newVersion, oldVersion, "speed", NO_SESSION_SUFFIXES));
            upgradesDdl.addAll(Column.getUpgradeStatements(newVersion, oldVersion, "speed", NO_SESSION_SUFFIXES));
            // If any statement fails, the table is dropped and recreated, so any changes already
            // applied are replaced by a fresh, empty schema.
            try{
                for (String s : upgradesDdl) {
                    db.execSQL(s);
                }
            } catch (SQLException e) {
                Logger.logException(TAG, e, "SQL exception caught.");
                dropAndRecreate(db);
            }
        }
    }

    public long insertMeasurement(SpeedMeasurementResult result) {
        // A null result is logged and reported as -1, the same value SQLiteDatabase.insert returns
        // when the insert fails.
        if (result == null) {
            Logger.log("Attempt to insert a null measurement in DB");
            return -1;
        }
        // Version columns are filled first and then passed to the result to add its own
        // measurement values.
        ContentValues cv = VersionInfo.addVersionValues(new ContentValues());
        ContentValues cvBase = result.fillValues(cv);

        return database.insert("speed" , null, cvBase);
    }

    public SpeedDatabase updateUserChosenName(final int nameID, final String chosenName) {
        ContentValues values = new ContentValues();
        values.put(Column.KEY_USER_CHOSEN_NAME.getName(), chosenName);
        // Returns this so updates can be chained; nameID is placed directly into the where clause.
        database.update("speed",  values, "_id" + "=" + nameID, null);
        return this;
    }

    public SpeedResult getRecord(long id) {
        String select = "select * from speed" + " where _id=" + id;
        Cursor cursor = database.rawQuery(select, null);

        try {
            // Returns the first row with the matching _id, or null when no row has that id.
            if(cursor.moveToFirst()) {
                return new SpeedResult(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    public SpeedResult getLatest() {
        // Picks the row with the highest _id, which is the most recently inserted row because _id
        // is AUTOINCREMENT.
        String select = "select * from speed" + " where _id= (select max(_id) from speed)";
        Cursor cursor = database.rawQuery(select, null);

        try {
            if(cursor.moveToFirst()) {
                return new SpeedResult(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    public List<SpeedResult> getRecordsSince(TimeUtils.TimeSpan timeSpan) {
        long now = System.currentTimeMillis();

        // For DAY the start comes from TimeUtils.nextDayBoundary; every other span starts that
        // many milliseconds before now.
        long startTime = timeSpan.equals(TimeUtils.TimeSpan.DAY) ? TimeUtils.nextDayBoundary(now)
                : now - timeSpan.getMillis();

        // Keeps rows whose TIME field is strictly greater than the start and returns them newest
        // first by _id.
        String select = "select * from " + "speed" + " where "
                + TimeHolder.TimeField.TIME.getName() + " >"
                + startTime + " order by _id desc";
        Cursor cursor = database.rawQuery(select, null);

        return toList(cursor);
    }

    public long getCount() {
        long count;
        try {
            SQLiteStatement statement = database.compileStatement("select count(*) from speed");
            // simpleQueryForLong throws SQLiteDoneException when the query yields no row; that
            // case is reported as zero.
            count = statement.simpleQueryForLong();

        } catch (SQLiteDoneException e) {
            Logger.logWithThrowable(TAG, "SQLiteDoneException, likely caused by empty DB" ,e);
            count = 0;
        }
        return count;
    }

    public long getEarliestTime() {
        long time = 0;
        try {
            // Takes the time of the first row the query returns, with no ORDER BY; when no row
            // comes back, the method returns 0.
            SQLiteStatement statement = database.compileStatement("select time from " + "speed" + " limit 1");
            time = statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            Logger.logWithThrowable(TAG, "SQLiteDoneException, likely caused by empty DB" ,e);
        }
        return time;
    }

    public long getDistinctLocationCount() {
        long count;
        try {
            // Buckets positions into a grid of 1/50 degree by scaling and casting to integer, then
            // counts the distinct cells. For example, latitudes 52.371 and 52.379 scale to 2618.55
            // and 2618.95 and both fall in cell 2618.
            SQLiteStatement statement = database.compileStatement("select count(*) from " +
                    "(select cast(LATITUDE*50 as integer), cast(LONGITUDE*50 as integer)" +
                    " from " + "speed"
                    + " group by 1,2) aaa");
            count = statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            Logger.logWithThrowable(TAG, "SQLiteDoneException, likely caused by empty DB" ,e);
            count = 0;
        }
        return count;
    }

    public SpeedResult getBestRecord() {
        return getWorstOrBestRecord(Rank.BEST);
    }
    public SpeedResult getWorstRecord() {
        return getWorstOrBestRecord(Rank.WORST);
    }

    private enum Rank {BEST, WORST;}

    private SpeedResult getWorstOrBestRecord(Rank rank) {
        long id;
        long speed;
        String tableName = "speed";
        // First finds the highest (BEST) or lowest (WORST) sum of trimmed download and upload
        // speed, then looks up the _id of one row with that sum.
        String sql = "select "
                + (rank == Rank.BEST ? "max" : "min")
                + "("
                + "sp_dl_speed_trimmed" + " + "
                + "sp_ul_speed_trimmed"
                + ")"
                + " from "
                + tableName;

        try {

            SQLiteStatement statement = database.compileStatement(sql);
            speed = statement.simpleQueryForLong();

            // limit 1 picks a single row when several rows share the extreme sum.
            sql = "select _id from "
                    + tableName + " where "
                    + "sp_dl_speed_trimmed" + " + "
                    + "sp_ul_speed_trimmed"
                    + "="
                    + speed
                    + " limit 1";
            statement = database.compileStatement(sql);
            id = statement.simpleQueryForLong();

        } catch (SQLiteDoneException e) {
            // A query that yields no row gives null instead of a record.
            Logger.logWithThrowable(TAG, "SQLiteDoneException, likely caused by empty DB" ,e);
            return null;
        }
        return getRecord(id);
    }

    public float getNonMobileRatio() {
        return 1 - getMobileRatio();
    }

    public float getMobileRatio() {
        float mobileRatio;
        try {
            SQLiteStatement statement = database.compileStatement("select count(*) from "
                    + "speed" + " where " +
                    "NETWORK_CONNECTION_TYPE" + "=0");
            long count = statement.simpleQueryForLong();
            // Divides the rows whose NETWORK_CONNECTION_TYPE is 0 by the total row count; with an
            // empty table both counts are 0, and 0f / 0 in Java is NaN.
            mobileRatio = count * 1.0f / getCount();
        } catch (SQLiteDoneException e) {
            Logger.logWithThrowable(TAG, "SQLiteDoneException, likely caused by empty DB" ,e);
            mobileRatio = 0.0f;
        }
        return mobileRatio;
    }

    private List<SpeedResult> toList(Cursor cursor) {
        List<SpeedResult> list = new ArrayList<SpeedResult>();
        // Reads every row in cursor order and closes the cursor afterwards, so callers must not
        // use the cursor again.
        if(cursor.moveToFirst()) {
            do {
                list.add(new SpeedResult(cursor));
            } while(cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public SpeedDatabase updateAppPerformance(long id, String performance) {
        ContentValues values = new ContentValues();
        // Uses the enum name directly, which is the same string Column.getName returns.
        values.put(Column.KEY_APP_PERFORMANCE.name(), performance);
        database.update("speed", values, "_id" + "=" + id, null);
        return this;
    }

    public boolean deleteById(final int identifier) {
        int result = database.delete("speed", "_id" + "=" + identifier, null);
        // True when at least one row with that _id was deleted.
        return result > 0;

    }
}
