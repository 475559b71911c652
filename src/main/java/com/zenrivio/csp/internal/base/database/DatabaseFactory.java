/*
 * Keeps one process-wide set of reference-counted SQLite connections, one per database file type,
 * each with its own schema. Callers fetch a wrapper through getHandle and call prepare before
 * querying, which opens the file on first use and can run an integrity check and repair. They then
 * run queries through the wrapper and call release when done. The query methods use the database
 * field directly, so they assume prepare succeeded. openReadableDatabase is a separate path that
 * opens a file without schema or reference counting.
 */
package com.zenrivio.csp.internal.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zenrivio.csp.internal.base.TelemetryLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseFactory {
    private final String TAG = DatabaseFactory.class.getSimpleName();
    /**
     * Filled once in the private constructor, with one entry each for CORE, PP and REPORT, and
     * only read afterwards.
     */
    private HashMap<DatabaseFile, DatabaseWrapper> handles = null;
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * factory.
     */
    private static volatile DatabaseFactory instance;

    /**
     * This is where the handles for the different database file resides.
     */
    private DatabaseFactory() {
        handles = new HashMap<DatabaseFile, DatabaseWrapper>();
        handles.put(DatabaseFile.CORE, new ManagedDatabase(DatabaseFile.CORE.getFileName(), DatabaseSchema.CORE_SCHEMA));
        handles.put(DatabaseFile.PP, new ManagedDatabase(DatabaseFile.PP.getFileName(), DatabaseSchema.APPS_SCHEMA));
        handles.put(DatabaseFile.REPORT, new ManagedDatabase(DatabaseFile.REPORT.getFileName(), DatabaseSchema.EVENTS_SCHEMA));
    }

    public static DatabaseFactory getInstance() {
        // The unlocked first check skips the class lock once the instance exists; the second check
        // inside the lock stops two racing threads from each building a factory.
        if (instance == null) {
            synchronized (DatabaseFactory.class) {
                if (instance == null) {
                    instance = new DatabaseFactory();
                }
            }
        }
        return instance;
    }

    /**
     * OpenReadableDatabase method
     *
     * @param context - Application context.
     * @param dbName  - Database name.
     * @return Readable database instance.
     */
    public SQLiteDatabase openReadableDatabase(Context context, String dbName) {
        try {
            // A throwaway helper with version 1 and no schema, so a missing file is created with
            // no tables; this connection is not reference-counted and the caller owns closing it.
            return new DatabaseOpenHelper(context, dbName, 1, null).getReadableDatabase();
        } catch (Exception e) {
            // Failures are swallowed and reported as null, so callers must check the result.
            LogHub.error(TAG, "Exception occurred in getDbHandle. Returning null.");
        }

        return null;
    }

    /**
     * getHandle method to the file type corresponding database
     *
     * @param dbType - File type.
     * @return DB Wrapper handle.
     */
    public DatabaseWrapper getHandle(DatabaseFile dbType) {
        // Returns null for any type not registered in the constructor.
        return handles.get(dbType);
    }

    /**
     * Reference-counted connection. prepare adds a reference and opens the file on the first one,
     * and release drops a reference and closes the file at zero.
     */
    private class ManagedDatabase implements DatabaseWrapper {
        private String name;
        private String[] schema;
        private SQLiteDatabase database;
        /**
         * Count of outstanding prepare calls; openConnection and closeConnection keep it at zero
         * or above.
         */
        private AtomicInteger openCount = new AtomicInteger();

        ManagedDatabase(String db, String[] schemaList) {
            name = db;
            database = null;
            schema = schemaList;
        }

        /**
         * Skipped below Honeycomb, when no connection is open, or when SQLite's integrity check
         * passes; only a failed check reaches the repair below.
         */
        private void checkIntegrity(Context context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || database == null
                || database.isDatabaseIntegrityOk()) {
                return;
            }
            // DB corrupted
            LogHub.error("CspDatabase", getName() + " found corrupted.");
            TelemetryLogger telemetryLogger = new TelemetryLogger();
            try {
                telemetryLogger.setFields("00000000-0000-0000-0000-000000000000",
                        "telemetry",
                        "coreapi",
                        "CspDBFactory.CspDatabase.doIntegrityCheck");
                telemetryLogger.logErrorDetails(getName() + " found corrupted.", null);
                try {
                    // Repair failures are logged and recorded but not rethrown, so prepare still
                    // returns true after a failed repair.
                    DbUtils.repairDatabase(context, this, telemetryLogger);
                } catch (Exception e) {
                    telemetryLogger.logErrorDetails("Exception occurred in DBUtils.repairAndFix method for " + getName(), null);
                    LogHub.debug("CspDatabase", "Exception occurred in DBUtils.repairAndFix method for " + getName());
                }
            } finally {
                // Sent in finally so the corruption report goes out even if logging or repair
                // throws.
                telemetryLogger.sendEvents(context);
            }
        }

        /**
         * Synchronized with closeConnection so the count and the database field change together.
         * Example: at count 0 the first call makes it 1 and opens the file; a second call makes it
         * 2 and reuses the open handle.
         */
        private synchronized void openConnection(Context context) {
            try {
                if (openCount.incrementAndGet() == 1) {
                    database = getHelper(context).getWritableDatabase();
                }
            } catch (Exception e) {
                // The count is reset below after a failed open, so the next prepare counts as a
                // first reference and tries again.
                database = null;
                LogHub.error("CspDatabase", "Exception at openDBConnection : " + e.getMessage());
            }
            if (database == null) {
                openCount.set(0);
            }
        }

        private synchronized boolean closeConnection() {
            boolean ret = true;
            try {
                // Example: two prepares leave the count at 2; the first release brings it to 1 and
                // the file stays open, the second brings it to 0 and closes it.
                int i = openCount.decrementAndGet();
                if (i <= 0) {
                    if (database != null && database.isOpen()) {
                        database.close();
                    }
                    // Clamps extra releases back to zero so a later prepare still opens the file;
                    // the field keeps the closed handle until that open replaces it.
                    openCount.set(0);
                }
            } catch (Exception e) {
                LogHub.error("CspDatabase", "Exception at closeDBConnection : " + e.getMessage());
                ret = false;
            }
            return ret;
        }

        private synchronized DatabaseOpenHelper getHelper(Context context) {
            return new DatabaseOpenHelper(context, getName(), 1, schema);
        }

        @Override
        public long insert(final String tableName, final ContentValues values) {
            return database.insert(tableName, null, values);
        }

        @Override
        public long replace(final String tableName, final ContentValues values) {
            // Uses insertOrThrow, so a constraint conflict raises SQLException instead of
            // returning -1 as insert does.
            return database.insertOrThrow(tableName, null, values);
        }

        @Override
        public long update(
            final String tableName,
            final ContentValues values,
            final String whereClause,
            final String[] whereArgs) {
            return database.update(tableName, values, whereClause, whereArgs);
        }

        @Override
        public long delete(final String tableName, final String whereClause, final String[] whereArgs) {
            return database.delete(tableName, whereClause, whereArgs);
        }

        @Override
        public Cursor rawQuery(final String query, final String[] args) {
            return database.rawQuery(query, args);
        }

        @Override
        public SQLiteDatabase getDatabase() {
            return database;
        }

        @Override
        public ArrayList<String> queryStrings(
            final String query,
            final String[] args) {
            // Only the first result row is read, one string per column in column order; no rows
            // gives an empty list.
            ArrayList<String> result = new ArrayList<String>();
            Cursor cursor = rawQuery(query, args);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columns = cursor.getColumnCount();
                    for (int index = 0; index < columns; index++) {
                        result.add(cursor.getString(index));
                    }
                }

            } finally {
                // Closed in finally so the cursor is released even if reading a column throws.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void open(Context context) {
            // Checks whatever connection this handle holds now; with none open the helper counts
            // zero tables, which differs from any schema that defines tables and so triggers
            // repair.
            DatabaseOpenHelper helper = getHelper(context);
            helper.checkTableIntegrity(this);
            return;
        }

        @Override
        public void close(Context context) {
            try {
                // Unlike release, this drops every outstanding reference at once and clears the
                // field, so all holders lose the connection.
                openCount.set(0);
                if (database != null && database.isOpen()) {
                    database.close();
                }
                database = null;
            } catch (Exception e) {
                LogHub.error("CspDatabase", "Exception at resetDBConnection : " + e.getMessage());
            }
        }

        @Override
        public boolean prepare(Context context, boolean checksToDo) {
            openConnection(context);
            // Null here means openConnection failed and already reset the count, so no release is
            // owed for this call.
            if (database == null) {
                LogHub.error("CspDatabase", "openDB Failed");
                return false;
            }

            if (checksToDo) {
                checkIntegrity(context);
            }
            return true;
        }

        @Override
        public boolean release() {
            return closeConnection();
        }

        @Override
        public void execSql(final String sql, final String[] bindArgs) {
            // The one-argument execSQL is used for a null array, since the two-argument form
            // rejects null bind arguments.
            if (bindArgs == null) {
                database.execSQL(sql);
            } else {
                database.execSQL(sql, bindArgs);
            }
        }
    }
}
