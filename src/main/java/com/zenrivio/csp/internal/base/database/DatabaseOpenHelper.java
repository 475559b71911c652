/*
 * Opens and creates the database files behind the factory's handles and checks that an opened file
 * holds the tables its schema declares. An existing file is opened directly by path, so
 * SQLiteOpenHelper's version handling and onCreate run only when the file is missing. In that case
 * onCreate executes the schema statements and the creation time is recorded. checkTableIntegrity
 * compares the table count parsed from the schema by TableRegistry with the tables the file
 * reports, and hands a mismatch to DbUtils.repairDatabase.
 */
package com.zenrivio.csp.internal.base.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.csp.internal.base.TelemetryLogger;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.FileUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.io.File;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = "d";
    private Context context;
    private String dbName;
    private int version;
    private String[] schema;

    public DatabaseOpenHelper(
            Context context,
            String name,
            int version,
            String[] schema) {
        super(context, name, null, version);

        this.context = context;
        this.dbName = name;
        this.version = version;
        this.schema = schema;

    }

    public int countTables (SQLiteDatabase db) {
        int count = 0;
        // A null database counts as zero tables; otherwise the count is the number of rows
        // TABLE_LIST_QUERY returns.
        if (null != db) {
            Cursor cursor = db.rawQuery(DatabaseSchema.TABLE_LIST_QUERY, null);
            if (cursor != null && !cursor.isClosed()) {
                count = cursor.getCount();
                cursor.close();
            }
        }

        return count;
    }

    public void checkTableIntegrity(DatabaseWrapper dbWrapper) {
        if (dbWrapper == null) {
            return;
        }

        TelemetryLogger telemetryLogger = new TelemetryLogger();

        try {
            telemetryLogger.setFields("00000000-0000-0000-0000-000000000000",
                    "telemetry",
                    "coreapi",
                    "CspDBOpenHelper.performCSPDBTableIntegrityCheck");
            // The expected count comes from the schema of the type whose file name matches dbName;
            // an unmatched name gives 0. Example: a schema declaring 3 tables against a file
            // listing 2 starts a repair.
            int dbTables = TableRegistry.getTablesForType(dbName).size();
            int schemaTables = countTables(dbWrapper.getDatabase());

            if (dbTables != schemaTables) {
                LogHub.error(TAG, "Table count mismatch in " + dbWrapper.getName() +
                        " where query has " + dbTables + " tables and db has " + schemaTables + " tables");
                telemetryLogger.logMessage("Table count mismatch in "
                        + dbWrapper.getName() + " where query has "
                        + dbTables + " tables and db has " + schemaTables + " tables", null);
                DbUtils.repairDatabase(context, dbWrapper, telemetryLogger);
            }
        } finally {
            // Flushed in finally so the mismatch message is delivered even when repair throws;
            // that exception still reaches the caller.
            telemetryLogger.flush();
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;

        // Check if database already exists
        File databaseObj = context.getDatabasePath(dbName);
        if (databaseObj != null && databaseObj.exists()) {
            String path = databaseObj.getAbsolutePath();
            // Opening by path bypasses the helper, so onCreate and onUpgrade never run for an
            // existing file.
            db = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } else {
            // Database does not exist yet, so let the helper create it with the given schema
            db = super.getWritableDatabase();
            if (db != null) {
                // Stamps the current Unix time only when this call created the file.
                CspSetup.setToken(String.valueOf(DeviceUtils2.getUnixTime()));
            }
        }

        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            if (schema != null && schema.length > 0) {
                for (String statement : schema) {
                    db.execSQL(statement);
                }
            }
        } catch (Exception e) {
            // A failing schema statement deletes the file, so the next open finds it missing and
            // recreates it from the full schema.
            FileUtils.deleteFile(context.getDatabasePath(dbName).getAbsolutePath());
            LogHub.error(TAG, "Exception in onCreate :" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing
    }
}
