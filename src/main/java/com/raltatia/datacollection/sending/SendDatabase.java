/*
 * Keeps a local SQLite log of upload attempts, one row per attempt in the sending table, and
 * answers the timing queries SendConditions uses to decide when to upload. Callers fill a
 * SendRecordBuilder and call save, which reaches insertRecord through the lazily opened singleton.
 * insertRecord trims the table, derives a partial-success flag from the response codes and inserts
 * the row. The SendColumn enum defines the columns and their value types, and feeds
 * ContentValuesUtil for both the CREATE statement and the ALTER statements run on version changes.
 * The instance, helper and database are static and shared by all callers.
 */
package com.raltatia.datacollection.sending;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;
import com.raltatia.datacollection.utils.LocalStore;
import com.raltatia.datacollection.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SendDatabase implements LocalStore {
    private static SendDatabase instance;
    private static SendDbHelper helper;
    private static SQLiteDatabase database;
    private static final String TAG = SendDatabase.class.getSimpleName();

    /**
     * The helper is static but assigned here, so it exists only after the first getInstance call.
     */
    private SendDatabase() {
        helper = new SendDbHelper(AppContext.context);
    }

    public static SendDatabase getInstance() {
        // Checks database as well as instance, so the writable database is opened even when the
        // instance already exists. The second pair of checks, inside the lock, stops two threads
        // from creating either object twice.
        if (instance == null || database == null) {
            synchronized (SendDatabase.class) {
                if (instance == null) {
                    instance = new SendDatabase();
                }
                if (database == null) {
                    database = helper.getWritableDatabase();
                }
            }
        }

        return instance;
    }

    private static String createTableSql() {
        // The _id column comes first, followed by one definition per SendColumn value.
        return "create table sending " +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +

            SendColumn.buildCreateColumns() + " " +

            ")";
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public long getLastSuccessTime(SendSingleDb.SendMode scheduleType) {
        // Counts only rows whose PARTIAL_SUCCESS is 1, meaning at least one response code was 2xx.
        // SendConditions treats a result of 0 as no success on record.
        String query = "select max(" + SendColumn.TIME + ") from sending where " +
                SendColumn.PARTIAL_SUCCESS + "=1 and " + SendColumn.SCHEDULE + "='" + scheduleType.name() + "'";
        return DatabaseUtils.longForQuery(database, query, null);
    }

    public long getLastTime(SendSingleDb.SendMode scheduleType) {
        // Unlike getLastSuccessTime, this includes failed attempts, so it gives the latest attempt
        // of the given schedule.
        String query = "select max(" + SendColumn.TIME + ") from sending where " +
                SendColumn.SCHEDULE + "='" + scheduleType.name() + "'";
        return DatabaseUtils.longForQuery(database, query, null);
    }

    public void updateLastTime(SendSingleDb.SendMode scheduleType) {
        // Finds the latest successful time first, then rewrites TIME to now on every row of this
        // schedule that carries exactly that time. The next getLastSuccessTime then returns the
        // current time.
        String lastSuccessTimeQuery = "select max(" + SendColumn.TIME + ") from sending where " +
            SendColumn.PARTIAL_SUCCESS + "=1 and " + SendColumn.SCHEDULE + "='" + scheduleType + "'";

        long lastSuccessTime = DatabaseUtils.longForQuery(database, lastSuccessTimeQuery, null);

        ContentValues values = new ContentValues();
        values.put(SendColumn.TIME.name(), System.currentTimeMillis());

        database.update(
            "sending",
            values,
            SendColumn.TIME + "=" + lastSuccessTime + " and " + SendColumn.SCHEDULE + "='" + scheduleType + "'",
            null
        );
    }

    private SendDatabase insertRecord(SendRecordBuilder rb) {
        // Trimming runs before every insert, bounding the table by the limit of 1000 passed to
        // ContentValuesUtil.trimTable.
        ContentValuesUtil.trimTable(this, "sending", 1000L);

        ContentValues values = new ContentValues();
        values.put(SendColumn.TABLE_NAME.name(), rb.tableName);
        values.put(SendColumn.TIME.name(), rb.time);
        values.put(SendColumn.DURATION.name(), rb.duration);
        values.put(SendColumn.ROWS.name(), rb.rows);
        values.put(SendColumn.BYTES.name(), rb.bytes);
        values.put(SendColumn.UNCOMPRESSED_BYTES.name(), rb.uncompressedBytes);
        values.put(SendColumn.MAX_ID.name(), rb.maxId);
        values.put(SendColumn.MIN_ID.name(), rb.minId);
        values.put(SendColumn.MIN_TIME.name(), rb.minTime);
        values.put(SendColumn.MAX_TIME.name(), rb.maxTime);
        // The per-batch row counts and the response codes are stored as JSON array text, for
        // example [200,500].
        values.put(SendColumn.ROWS_ARRAY.name(), (new JSONArray(rb.rowsArray)).toString());
        values.put(SendColumn.RESPONSE_CODES.name(), (new JSONArray(rb.responseCodes)).toString());
        // A schedule must be set on the builder before save, otherwise name() is called on null
        // and throws.
        values.put(SendColumn.SCHEDULE.name(), rb.schedule.name());

        boolean partialSuccess = false;

        for (int i : rb.responseCodes) {
            // Integer division maps every code from 200 to 299 to 2, so any success code counts.
            // Codes [500, 201] give true, [404, 503] give false, and an empty list gives false.
            if (i / 100 == 2) {
                partialSuccess = true;

                break;
            }
        }

        // Stored as 1 or 0, which is what the PARTIAL_SUCCESS=1 filters above match.
        values.put(SendColumn.PARTIAL_SUCCESS.name(), partialSuccess);

        database.insert("sending", null, values);

        return this;
    }

    /**
     * Each constant is a column. Its value class sets the column type, and its version number is
     * passed with it to ContentValuesUtil when column definitions and upgrade statements are
     * built.
     */
    private static enum SendColumn implements FieldKey {
        TABLE_NAME(String.class, 4000),
        TIME(Long.class, 4000),
        DURATION(Long.class, 4000),
        ROWS(Long.class, 4000),
        UNCOMPRESSED_BYTES(Long.class, 4000),
        BYTES(Long.class, 4000),
        MAX_ID(Long.class, 4000),
        MIN_ID(Long.class, 4000),
        MAX_TIME(Long.class, 4000),
        MIN_TIME(Long.class, 4000),
        ROWS_ARRAY(String.class, 4018),
        RESPONSE_CODES(String.class, 4017),
        PARTIAL_SUCCESS(Boolean.class, 4019),
        SCHEDULE(String.class, 4020);

        final Class columnType;
        final int version;

        private SendColumn(Class columnType, int version) {
            this.columnType = columnType;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getValueClass() {
            return columnType;
        }

        @Override
        public int getVersion() {
            return version;
        }

        private static String buildCreateColumns() {
            return ContentValuesUtil.buildColumnDefs(SendColumn.values(), ContentValuesUtil.ColumnSpec.NO_SESSION_SUFFIXES);
        }

        public static List<String> getUpgradeStatements(int releaseNumber, int priorRelease, String table) {
            return ContentValuesUtil.buildAlterStatements(releaseNumber, priorRelease, table, SendColumn.values(), ContentValuesUtil.ColumnSpec.NO_SESSION_SUFFIXES);
        }
    }

    private static class SendDbHelper extends SQLiteOpenHelper {
        SendDbHelper(Context context) {
            // The database file and its table share the name sending. Raising the version number
            // here triggers onUpgrade on the next open.
            super(context, "sending", null, 5060);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Replaces the default SQLiteOpenHelper behaviour, which throws on a downgrade, by
            // running the same alter path with the versions as given.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log(TAG, "onUpgrade");

            // ContentValuesUtil builds the statements from the new version, the old version and
            // the column list, and each one is executed in order.
            List<String> upgrades = SendColumn.getUpgradeStatements(newVersion, oldVersion, "sending");

            for (String update : upgrades) {
                db.execSQL(update);
            }
        }
    }


    /**
     * Collects the figures for one upload attempt. Fields left unset are saved as zero or null,
     * except schedule, which must be set.
     */
    public static class SendRecordBuilder {
        private String tableName;
        private long time;
        private long duration;
        private long rows;
        private long bytes;
        private long uncompressedBytes;
        private long maxId;
        private long minId;
        private long maxTime;
        private long minTime;
        private List<Integer> responseCodes = new ArrayList<>();
        private List<Integer> rowsArray = new ArrayList<>();
        private SendSingleDb.SendMode schedule;

        public SendRecordBuilder setTableName(String tableName) {
            this.tableName = tableName;

            return this;
        }

        public SendRecordBuilder setTime(long time) {
            this.time = time;

            return this;
        }

        SendRecordBuilder setDuration(long duration) {
            this.duration = duration;

            return this;
        }

        public SendRecordBuilder setRows(long rows) {
            this.rows = rows;

            return this;
        }

        SendRecordBuilder setBytes(long bytes) {
            this.bytes = bytes;

            return this;
        }

        public long getMinId() {
            return minId;
        }

        public long getMaxId() {
            return maxId;
        }

        public SendRecordBuilder setIdRange(long latestId, long earliestId) {
            // A reversed range is only logged; the values are still stored as given.
            if (earliestId > latestId) {
                Logger.warn(TAG, "setMaxAndMinId: max less than min.");
            }

            this.maxId = latestId;
            this.minId = earliestId;

            return this;
        }

        public SendRecordBuilder setTimeRange(long latestTime, long earliestTime) {
            if (earliestTime > latestTime) {
                Logger.warn(TAG, "setMaxAndMinTime: max less than min.");
            }

            this.maxTime = latestTime;
            this.minTime = earliestTime;

            return this;
        }

        SendRecordBuilder addResponseCode(int responseCode) {
            // Codes accumulate in call order rather than replacing each other, and insertRecord
            // stores the whole list.
            responseCodes.add(responseCode);

            return this;
        }

        SendRecordBuilder addRowCount(int rowCount) {
            rowsArray.add(rowCount);

            return this;
        }

        void save() {
            // Goes through getInstance, so the database is opened if needed before the insert.
            SendDatabase.getInstance().insertRecord(this);
        }

        public void setSchedule(SendSingleDb.SendMode schedule) {
            this.schedule = schedule;
        }
    }
}
