/*
 * A holder of an open SQLite database, as ContentValuesUtil's table upkeep needs it.
 */
package com.raltatia.datacollection.utils;

import android.database.sqlite.SQLiteDatabase;

public interface LocalStore {
    SQLiteDatabase getDatabase();
}
