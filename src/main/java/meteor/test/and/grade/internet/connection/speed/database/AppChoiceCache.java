/*
 * Keeps an ordered list of app names in a one-table SQLite database and mirrors the names in an
 * in-memory list used for contains checks. Every public entry point goes through
 * ensureInitialized, which lazily creates the singleton and opens the database once. It also seeds
 * five default names on first use, tracked by a shared-preferences flag, and loads names from the
 * table. save replaces the table contents with the given rankings. Column definitions and upgrade
 * statements come from the CacheColumn enum.
 */
package meteor.test.and.grade.internet.connection.speed.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.utils.ContentValuesUtil;
import com.raltatia.datacollection.utils.FieldKey;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.model.AppRanking;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class AppChoiceCache {
    private static AppChoiceCache instance;

    /**
     * Static and shared across the process; it is null until ensureInitialized opens it, and clear
     * does nothing while it is null.
     */
    private static SQLiteDatabase database;
    private static CacheHelper dbHelper;

    /**
     * Private so instances come only from ensureInitialized. It also creates the static helper,
     * which must exist before the database can be opened.
     */
    private AppChoiceCache() {
        dbHelper = new CacheHelper(Application.getAppContext());
    }

    private List<String> names = new ArrayList<>();
    /**
     * Null until the first-use preference has been read once, then cached so the preference is
     * read at most once per instance.
     */
    private Boolean firstUse = null;

    /**
     * Uses double-checked locking. The outer test skips the lock once both values are set, and the
     * inner tests run under the class lock so only one thread creates the instance and opens the
     * database. renumberOrders runs once, right after opening. seedDefaults and loadNames run on
     * every call, outside the lock.
     */
    private static void ensureInitialized() {
        if (instance == null || database == null) {
            synchronized (AppChoiceCache.class) {
                if (instance == null) {
                    instance = new AppChoiceCache();
                }

                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                    renumberOrders();
                }
            }
        }

        instance.seedDefaults();
        instance.loadNames();
    }

    private void loadNames() {
        // Rows come back sorted by their order value, and column 0 is read as the name. The list
        // is replaced by the table's names.
        names.clear();
        String selectQuery = "select * from app_choice_cache order by " + CacheColumn.KEY_ORDER.getName();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                names.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


    public static AppChoiceCache getInstance() {
        ensureInitialized();
        return instance;
    }

    /**
     * Returns the stored order for an exact name match, or -1 when no row has that name.
     */
    public int getOrder(String appName) {
        ensureInitialized();
        String selectQuery =
                "select " + CacheColumn.KEY_ORDER.getName() +
                        " from app_choice_cache where " + CacheColumn.KEY_NAME.getName() +
                        "=? limit 1";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(appName)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * A null array is ignored and the current rows stay. Otherwise the table is emptied and
     * non-null entries are inserted with consecutive orders that skip nulls; for example, [A,
     * null, B] stores A=0 and B=1.
     */
    public static void save(AppRanking[] apps) {
        if (apps != null) {
            clear();
            int numApps = 0;
            for (int i = 0; i < apps.length; i++) {
                if (apps[i] != null) {
                    insert(apps[i].getName(), numApps++);
                }
            }
        }
    }

    /**
     * The UNIQUE name constraint with ON CONFLICT REPLACE keeps one row per name. KEY_NAME is
     * concatenated directly, and an enum's default toString is its name, the same text getName()
     * returns.
     */
    private static String getCreateTableSql() {
        return
                "create table " + TABLE_NAME + " (" + CacheColumn.createColumnsSql() +
                ", UNIQUE(" + CacheColumn.KEY_NAME + ") ON CONFLICT REPLACE )";
    }

    /**
     * Sums the second column over all rows. Orders are rewritten as 0, 1, 2 in the order the
     * select returns rows only when that sum is 0, for example when every row still holds 0. Any
     * non-zero sum leaves the table unchanged.
     */
    private static void renumberOrders() {
        List<String> appNames = new ArrayList<>();
        String selectQuery = "select * from " + TABLE_NAME;
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            int numApps = 0;
            do {
                appNames.add(cursor.getString(0));
                numApps += cursor.getInt(1);
            } while (cursor.moveToNext());

            if (numApps == 0) {
                int index = 0;
                for (String name : appNames) {
                    String update =
                            "update " + TABLE_NAME +
                            " set " + CacheColumn.KEY_ORDER.getName() + "=?" +
                            " where " + CacheColumn.KEY_NAME.getName() + "=?";
                    database.execSQL(update, new Object[]{String.valueOf(index), String.valueOf(name)});
                    index++;
                }
            }
        }
        cursor.close();
    }

    /**
     * Appends to the in-memory list and writes the row. CONFLICT_REPLACE overwrites the order of a
     * name already in the table.
     */
    public static void insert(String name, int order) {
        getInstance().names.add(name);
        ContentValues values = new ContentValues();
        values.put(CacheColumn.KEY_NAME.getName(), name);
        values.put(CacheColumn.KEY_ORDER.getName(), order);

        // getInstance() makes sure the database is open
        getInstance().database.insertWithOnConflict(
                TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Empties the table only; the in-memory names list is left as it is. Failures are logged, not
     * thrown.
     */
    public static void clear() {
        try {
            if (database != null) {
                database.execSQL("delete from " + TABLE_NAME);
            }
        } catch (Exception e) {
            Logger.logExceptionWithMessage("AppChoiceCache", "deleteAllData", e);
        }
    }

    /**
     * Checks the in-memory list, not the table.
     */
    public static boolean contains(String name) {
        return getInstance().names.contains(name);
    }

    /**
     * On first use, this empties the table, replaces the list with five default names, and writes
     * them with orders 0 to 4. It then commits the flag as false so seeding happens once per
     * install. commit() writes synchronously, so the flag is stored before the method returns. On
     * later calls, names are loaded from the table instead.
     */
    private void seedDefaults() {
        if (firstUse == null) {
            // Determine if this is the first use
            firstUse = Application.getAppContext()
                    .getSharedPreferences("preferences",
                            Context.MODE_PRIVATE)
                    .getBoolean(
                            "app_choice_cache_first_use",
                            true);
        }

        if (firstUse) {
            clear();
            List<String> defaults = new ArrayList<>();
            defaults.add("Youtube");
            defaults.add("Facebook");
            defaults.add("WhatsApp");
            defaults.add("Chrome");
            defaults.add("Google Maps");
            names = defaults;

            int index = 0;
            for (String name : names) {
                ContentValues values = new ContentValues();
                values.put(CacheColumn.KEY_NAME.getName(), name);
                values.put(CacheColumn.KEY_ORDER.getName(), index++);
                if (database != null) {
                    database.insertWithOnConflict(
                            TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            Application.getAppContext()
                    .getSharedPreferences("preferences",
                            Context.MODE_PRIVATE).edit()
                    .putBoolean("app_choice_cache_first_use", false)
                    .commit();
            firstUse = false;
        } else {
            loadNames();
        }
    }


    private static final String TABLE_NAME = "app_choice_cache";
    /**
     * Passed to the helper. When the version on disk differs, onUpgrade or onDowngrade runs the
     * generated statements.
     */
    private static final int DATABASE_VERSION = 2;

    private static class CacheHelper extends SQLiteOpenHelper {
        CacheHelper(Context context) {
            // The database file takes the table's name.
            super(context, TABLE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(getCreateTableSql());
        }

        @Override
        public void onDowngrade(
                SQLiteDatabase db, int oldVersion, int newVersion) {
            // Downgrades take the same path as upgrades, with both versions passed through
            // unchanged.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(
            SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // The arguments follow buildUpgradeStatements' parameter order, with the new version
            // first.
            List<String> queries = CacheColumn.buildUpgradeStatements(
                    newVersion, oldVersion, TABLE_NAME);

            for (String query : queries) {
                sqLiteDatabase.execSQL(query);
            }
        }
    }


    /**
     * Describes the two table columns through FieldKey: getName() is the SQL column name,
     * getValueClass() the Java type, and getVersion() the database version that added the column.
     */
    public enum CacheColumn implements FieldKey {
        KEY_NAME(String.class, 1),
        KEY_ORDER(Integer.class, 2);

        final Class type;
        final int sinceVersion;
        CacheColumn(Class type, int sinceVersion) {
            this.type = type;
            this.sinceVersion = sinceVersion;
        }

        /**
         * Column names are the constant names KEY_NAME and KEY_ORDER, so renaming a constant
         * renames its column in every query here.
         */
        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getValueClass() {
            return this.type;
        }

        @Override
        public int getVersion() {
            return sinceVersion;
        }


        private static String createColumnsSql() {
            return ContentValuesUtil.buildColumnDefs(
                    values(), ContentValuesUtil.ColumnSpec.NO_SESSION_SUFFIXES);
        }

        public static List<String> buildUpgradeStatements(
                int newVersion, int oldVersion, String tableName) {
            return ContentValuesUtil.buildAlterStatements(
                    newVersion, oldVersion, tableName, values(),
                    ContentValuesUtil.ColumnSpec.NO_SESSION_SUFFIXES);
        }
    }
}
