/*
 * A measurement whose rows live in one table of the MeasurementDatabase. insert stores a result
 * as one row: the core values of its run, then the result's own values; the uploader reads the
 * rows in batches and removes those it has sent.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.triggers.Measurement;

public class DatabaseMeasurement {
    private static final String TAG = DatabaseMeasurement.class.getSimpleName();

    /** Rows sent in one upload request. */
    private static final int UPLOAD_BATCH = 500;

    private final String tableName;

    public DatabaseMeasurement(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public MeasurementDatabase getDatabase() {
        return MeasurementDatabase.getInstance();
    }

    /** The rows still to upload, oldest first, one batch at most. */
    public Cursor openCursor() {
        return getDatabase().getDatabase().rawQuery(
                "select * from " + tableName + " order by _id limit " + UPLOAD_BATCH, null);
    }

    /** Uploaded rows leave the table. */
    public void markUploaded(int firstId, int lastId) {
        getDatabase().getDatabase().delete(tableName, "_id between ? and ?",
                new String[]{String.valueOf(firstId), String.valueOf(lastId)});
    }

    /** Stores the result as a new row; returns its _id, or -1 when the insert failed. */
    public long insert(MeasurementContext context, Measurement result) {
        ContentValues values = result.fillValues(CoreMeasurement.putCoreValues(new ContentValues(), context));
        MeasurementDatabase database = getDatabase();
        synchronized (database) {
            long id = database.getDatabase().insert(tableName, null, values);
            Logger.debug(TAG, "stored row ", id, " in ", tableName);
            ContentValuesUtil.trimTableToDefault(database, tableName);
            return id;
        }
    }
}
