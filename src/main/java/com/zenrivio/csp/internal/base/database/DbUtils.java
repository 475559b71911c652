/*
 * Repairs, recovers and merges the SDK's SQLite databases by copying rows between tables that
 * share a name and columns. recoverCorruptDb moves a damaged database file aside, reopens the
 * master through its wrapper and copies matching tables back from the moved copy; repairDatabase
 * adds, for the core database, policy tables from the PP database and the device id from
 * preferences. mergeDB copies a collection database into one registered database and resets policy
 * and discovery timers, and mergeAll repeats it for every registered type. Copying reads values as
 * strings through getTableNames, getColumnNames and queryRecords, and skips the tables in
 * skippedTables.
 */
package com.zenrivio.csp.internal.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrivio.csp.internal.base.TelemetryLogger;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentStatus;
import com.zenrivio.csp.internal.base.device.FileUtils;
import com.zenrivio.csp.internal.base.device.PreferenceStore;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DbUtils {

    private static final String TAG = "DBUtils";

    /**
     * Used as a set: copyCommonTables checks only the keys, and tables named here are never copied
     * by it; the empty-string values are never read.
     */
    private static final HashMap<String, String> skippedTables = new HashMap<String, String>();

    static{
        skippedTables.put("tb_keystore","");
        skippedTables.put("tb_cdcnetworkmap","");
        skippedTables.put("tb_cdcdiscoverycache","");
        skippedTables.put("tb_cdcdevices","");
        skippedTables.put("tb_messages","");
        skippedTables.put("tb_eventupload","");
        skippedTables.put("tb_events","");
        skippedTables.put("android_metadata","");
    }

    /**
     * Deletes the csp.db database.
     * @param context
     * @return the path to the deleted database
     */
    public static String deleteCspDatabase(final Context context) {
        // The database is opened and closed through the factory before its file is deleted; the
        // result of delete is ignored, so the path is returned whether or not the file was
        // removed.
        String path = null;
        SQLiteDatabase db = null;
        db = DatabaseFactory.getInstance().openReadableDatabase(context, "csp.db");
        if (db != null) {
            db.close();
        }
        File f = context.getDatabasePath("csp.db");
        path = f.getAbsolutePath();
        f.delete();
        return path;
    }

    /**
     * Lists every table name in sqlite_master, including android_metadata; on any exception it
     * logs and returns the names read so far, so the result is never null but may be empty.
     */
    private static ArrayList<String> getTableNames(final SQLiteDatabase db) {
        Cursor cursor = null;
        ArrayList<String> tableNames = new ArrayList<String>();
        try {
            // Locking on the database object serializes this with the other cursor helpers here,
            // which lock the same object.
            synchronized(db) {
                cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        tableNames.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
            }
        } catch(Exception e) {
            LogHub.error(TAG, "Exception while getting table names from DB : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return tableNames;
    }

    /**
     * Recovery runs first so the master is rebuilt from its moved copy; only for the core
     * database, with the name compared without case, are the three policy tables then copied in
     * from the PP file when it exists, and the device id is reinserted even when no PP file is
     * present.
     */
    public static void repairDatabase(Context context, DatabaseWrapper dbWrapper, TelemetryLogger telLogger) {
        DbUtils.recoverCorruptDb(context, dbWrapper, telLogger);
        if (dbWrapper.getName().equalsIgnoreCase(DatabaseFile.CORE.getFileName())) {
            File dbFile = context.getDatabasePath(DatabaseFile.PP.getFileName());
            if (FileUtils.fileExists(context, dbFile)) {
                DatabaseWrapper tempDbWrapper = DatabaseFactory.getInstance().getHandle(DatabaseFile.PP);
                try {
                    // The PP handle is prepared read-only because it is only a source, and the
                    // finally block releases it even if the copy throws.
                    tempDbWrapper.prepare(context, false);
                    DbUtils.restoreCoreTables(tempDbWrapper.getDatabase(), dbWrapper.getDatabase());
                } finally {
                    tempDbWrapper.release();
                }
            }
            DbUtils.restoreDeviceId(context, dbWrapper.getDatabase());
        }
    }

    /**
     * Each registered database is merged from the same source path in the order TableRegistry
     * returns them; mergeDB's result is ignored, so one failed target does not stop the rest.
     */
    public static void mergeAll(final Context context, final String srcDb, TelemetryLogger telLogger) {
        ArrayList<DatabaseFile> allEnums = TableRegistry.getAllTypes();
        for(DatabaseFile enumV : allEnums) {
            LogHub.info(TAG,"Merging " + enumV.getFileName());
            telLogger.logMessage("Merging " + enumV.getFileName(), null);
            mergeDB(context, srcDb, enumV);
        }
    }

    /**
     * Restored the deviceId from SharedPreferences to tb_deviceinfo table in given SQLiteDatabase
     * This is used when the Core database is repaired.
     * @param context
     * @param db : SQLiteDatabase object
     * @return true if the operation is successful
     */
    static boolean restoreDeviceId(Context context, SQLiteDatabase db) {
        // With no stored device id, null or empty, nothing is inserted; true is returned in every
        // case and the insert result is not checked.
        String deviceId =  PreferenceStore.getDeviceId(context);
        if (deviceId != null && !deviceId.isEmpty()) {
            String colNames[] = {"deviceid", "tempid", "ttl", "lastEnrollmentTime", "enrollstatus"};
            // The restored row carries the id, zero for tempid, ttl and lastEnrollmentTime, and
            // the enrolled status value, all stored as strings.
            String colValues[] = {deviceId, "0", "0", "0", EnrollmentStatus.ENROLLED.getValue() };
            ContentValues cv = new ContentValues();
            int i =0;
            while (i< colNames.length) {
                cv.put(colNames[i], colValues[i]);
                i++;
            }
            LogHub.debug(TAG, "restoring deviceId from shared preferences");
            db.insert("tb_deviceinfo", null, cv);
        }
        return true;
    }

    /**
     * Merge two db's.
     *
     * @param context
     * @param srcDbName the name of the collection db to merge into the distribution db. This should be the FullPathName
     * @param destDb the destination database. The collection db will be merged into this one.
     * @return false if the destination could not be opened or the merge failed, true otherwise
     */
    public static boolean mergeDB(final Context context, final String srcDbName, final DatabaseFile destDb) {
        SQLiteDatabase collectionDb = null;
        DatabaseFactory dbFact = DatabaseFactory.getInstance();
        // The source is opened read-only by name and closed in the finally block, which also
        // releases the destination.
        collectionDb = dbFact.openReadableDatabase(context, srcDbName);
        DatabaseWrapper destWrapper = dbFact.getHandle(destDb);
        try {
            //open destination writable
            if (!destWrapper.prepare(context, true)) {
                // Returning here still runs the finally block, so the source is closed and the
                // destination released.
                return false;
            }
            // Rows are copied before the resets below, so any copied lastRetrievalTime and ttl
            // values are overwritten with zero.
            copyCommonTables(collectionDb, destWrapper.getDatabase());
            //reset policy retrieval time and service discovery ttl so both are fetched again
            ContentValues colValues = new ContentValues();
            ContentValues ttlValues = new ContentValues();
            // Only PP and CORE get the resets; every other database type only receives the copied
            // rows.
            switch (destDb) {
                case PP:
                    //fill missing event app ids from the app id
                    destWrapper.execSql("update tb_cspeventcontext set eventappid=appid where eventappid is null or eventappid=''", null );
                    // The update has no where clause, so every tb_policy row gets
                    // lastRetrievalTime 0; zero rows updated, as with an empty table, is only
                    // logged.
                    colValues.put("lastRetrievalTime", "0");
                    if (destWrapper.update("tb_policy", colValues, null, null) <= 0) {
                        LogHub.error(TAG, "unable to reset tb_policy last retrieval time to zero during mergeTables");
                    }

                    // Every tb_servicediscovery row gets ttl 0; the returned count is not acted
                    // on.
                    ttlValues.put("ttl", "0");
                    if (destWrapper.update("tb_servicediscovery", ttlValues, null, null) > 0) {

                    }
                    break;
                case CORE:
                    // Same resets as PP, without the eventappid fill.
                    colValues.put("lastRetrievalTime", "0");
                    if (destWrapper.update("tb_policy", colValues, null, null) <= 0) {
                        LogHub.error(TAG, "unable to reset tb_policy last retrieval time to zero during mergeTables");
                    }
                    ttlValues.put("ttl", "0");
                    if (destWrapper.update("tb_servicediscovery", ttlValues, null, null) > 0) {

                    }
                    break;
                default:
                    break;
            }
        } catch(Exception e) {
            // Any exception during copying or resetting goes to the cloud logger and is reported
            // as false; the finally block still closes both databases.
            CloudEventLogger.getInstance(context).logException(TAG, "mergeDB() - Exception at mergeDB : " + e.getMessage());
            return false;
        } finally {
            if (collectionDb != null) {
                collectionDb.close();
            }
            if( destWrapper != null) {
                destWrapper.release();
            }
        }
        return true;
    }

    /**
     * Copies tb_servicediscovery, tb_policy and tb_custompolicy in that order using every source
     * column; if a table's columns cannot be read, or its query has no rows or fails, the method
     * returns at once and the later tables are not restored. It always returns true.
     */
    static boolean restoreCoreTables(SQLiteDatabase srcCoreDb, SQLiteDatabase descDb) {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("tb_servicediscovery");
        tableNames.add("tb_policy");
        tableNames.add("tb_custompolicy");

        LogHub.debug(TAG, "restoring core tables");

        for (String tableName : tableNames) {
            String colName[] = getColumnNames(srcCoreDb, tableName);
            if (colName == null) {
                return true;
            }
            StringBuilder str = new StringBuilder();
            str.append("SELECT ");
            int i = 0;
            ArrayList<String> colNames = new ArrayList<String>();
            ContentValues cv;
            for (String col:colName) {
                str.append(col + ",");
                colNames.add(col);
            }
            // Drops the trailing comma: columns {a, b} build "SELECT a,b," and then "SELECT a,b
            // FROM tb_policy".
            str.deleteCharAt(str.length() - 1);
            str.append(" FROM " + tableName);

            String[][] values = queryRecords(str.toString(), null, srcCoreDb);
            if (values == null) {
                return true;
            }
            int j =0;
            while (j < values.length) {
                String[] value = values[j];
                // A row whose length differs from the column list is skipped; each value is stored
                // as a string, with NULL source cells arriving as empty strings.
                if (value.length == colNames.size()) {
                    i = 0;
                    cv = new ContentValues();
                    while (i < value.length) {
                        cv.put(colNames.get(i), value[i]);
                        i++;
                    }
                    LogHub.debug(TAG, "restoring table: " + tableName);
                    // Rows are added to whatever the destination already holds;
                    // SQLiteDatabase.insert returns -1 rather than throwing on a constraint
                    // conflict, and that result is ignored.
                    descDb.insert(tableName, null, cv);
                }
                j++;
            }
        }
        return true;
    }

    /**
     * Reads column names from a query over the whole table, which works for an empty table too; a
     * missing table or other exception is logged and yields null.
     */
    private static String[] getColumnNames(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        String[] colNames = null;
        try {
            synchronized(db) {
                cursor = db.query(tableName, null, null, null, null, null,null);
                colNames = cursor.getColumnNames();
            }
        } catch(Exception e) {
            LogHub.error(TAG, "Exception while getting column names from DB table " + " : " + tableName + " . Exception message: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return colNames;
    }

    /**
     * Returns one String[] per row in cursor column order, with NULL cells turned into empty
     * strings; it returns null both when the query finds no rows and when it throws, so callers
     * cannot tell the two apart.
     */
    private static String[][] queryRecords(String query, String[] args, SQLiteDatabase db) {
        String[][] values = null;
        Cursor cursor =null;
        try {
             synchronized(db) {
                cursor = db.rawQuery(query, args);
                final int colCount = cursor.getColumnCount();
                if (cursor != null && cursor.moveToFirst()) {
                    int i = 0;
                    ArrayList<String[]> results = new ArrayList<String[]>();
                    do{
                        ArrayList<String> list = new ArrayList<String>();
                          int rowColCount = cursor.getColumnCount();
                          for (i = 0; i < rowColCount; i++) {
                              String str = cursor.getString(i);
                              if(str == null) {
                                  str = "";
                              }
                             list.add(str);
                          }
                        results.add(list.toArray(new String[list.size()]));
                    }while (cursor.moveToNext());
                    // The supplied outer array has exactly the needed length, so toArray fills it
                    // and its rows are replaced by the collected ones; two rows of three columns
                    // yield a 2 by 3 array.
                    values = results.toArray(new String[results.size()][colCount]);
                }
            }
        } catch(Exception e) {
            LogHub.error(TAG, "Exception in getRecord :" + e.getMessage());
            values = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Any exception is logged and not rethrown, and the completion message at the end is logged
     * even then; the moved copy is closed in the finally block.
     */
    public static void recoverCorruptDb(Context context, DatabaseWrapper masterDbWrapper, TelemetryLogger telLogger) {
        // The moved copy's path comes from TableRegistry.getCorruptPath and is resolved under the
        // app's database directory, like the master.
        String destinationPath = context.getDatabasePath(TableRegistry.getCorruptPath(masterDbWrapper.getName())).getAbsolutePath();
        LogHub.info(TAG,"CorruptDbPath : " + destinationPath);

        SQLiteDatabase dbCorrupted = null;
        try {
            // Path of master db
            String masterPath = context.getDatabasePath(masterDbWrapper.getName()).getAbsolutePath();

            //Check and delete if corrupted Db with similar name from backup store
            if (FileUtils.fileExists(context, new File(destinationPath))) {
                boolean bStatus = FileUtils.deleteFile(destinationPath);
                LogHub.info(TAG,destinationPath + " file delete status: " + bStatus);
                telLogger.logMessage(destinationPath + " file delete status: " + bStatus,null);
            }

            // This only logs when the older copy survived; the rename below is attempted anyway.
            if (FileUtils.fileExists(context, new File(destinationPath))) {
                LogHub.info(TAG, "Older Corrupt DB delete not successful");
                telLogger.logMessage("Older Corrupt DB delete not successful", null);
            }
            // The wrapper is closed before its file is renamed and prepared again afterward, so
            // rows are read from the renamed copy and written to the database the wrapper then
            // provides; the rename result is not checked.
            masterDbWrapper.close(context);

            //Backup master db (rename)
            FileUtils.renameFile(masterPath, destinationPath);
            LogHub.info(TAG, "Corrupt Db file path : " + destinationPath);

            //Check if backedup db file is really existing
            if (FileUtils.fileExists(context, new File(destinationPath))) {
                LogHub.info(TAG, "Corrupt DB Path : " + destinationPath);
            }

            //Open master db and recreate
            masterDbWrapper.prepare(context, false);
            // The moved copy is opened read-only by its full path and copied into the master's
            // database, leaving out the tables in skippedTables.
            dbCorrupted = DatabaseFactory.getInstance().openReadableDatabase(context, destinationPath);
            copyCommonTables(dbCorrupted, masterDbWrapper.getDatabase());
        } catch (Exception e) {
            LogHub.error(TAG, "Exception occurred while recovering database: " + masterDbWrapper.getName());
            telLogger.logErrorDetails("Exception occurred while recovering database: " + masterDbWrapper.getName(), null);
        } finally {
            if (dbCorrupted != null) {
                dbCorrupted.close();
            }
        }
        LogHub.debug(TAG, "Recovery of all tables from db " + masterDbWrapper.getName() + " is completed.");
        telLogger.logMessage("Recovery of all tables from db " + masterDbWrapper.getName() + " is completed.",null);
    }

    /**
     * For each non-skipped source table whose name exactly equals a destination table, copies the
     * columns both share, in source order, appending rows; columns only in the destination take
     * their defaults. Example: source tb_x(a,b,c) and destination tb_x(b,c,d) give "SELECT b,c
     * FROM tb_x".
     */
    private static void copyCommonTables(SQLiteDatabase srcDb, SQLiteDatabase descDb) {
        ArrayList<String> srcTblNames = getTableNames(srcDb);
        ArrayList<String> descTblNames = getTableNames(descDb);

        for (String srcTbl : srcTblNames) {
            //Check if its one of the skipped tables
            if (skippedTables.containsKey(srcTbl)) {
                continue;
            }
            for (String descTbl : descTblNames) {
                if (srcTbl.compareTo(descTbl) == 0) {
                    //identify common table for each db
                    String[] srcColNames = getColumnNames(srcDb, srcTbl);
                    // A break here, or at the null checks below, ends the search for this source
                    // table only, and copying moves on to the next source table.
                    if (srcColNames == null) {
                        break;
                    }
                    String[] descColNames = getColumnNames(descDb, descTbl);
                    if (descColNames == null) {
                        break;
                    }

                    //Form common column list
                    ArrayList<String> commCols = new ArrayList<String>();
                    for (String srcColName: srcColNames) {
                        for (String descColName: descColNames) {
                            if (srcColName.compareTo(descColName) == 0) {
                                commCols.add(srcColName);
                                break;
                            }
                        }
                    }

                    //Form the sql query to get all records
                    StringBuilder str = new StringBuilder();
                    str.append("SELECT ");
                    ArrayList<String> colNames = new ArrayList<String>();
                    ContentValues cv = new ContentValues();
                    for (String col:commCols) {
                        str.append(col + ",");
                        colNames.add(col);
                    }
                    // If the tables share no column, this removes the space after SELECT, the
                    // query fails, queryRecords returns null and the table is skipped.
                    str.deleteCharAt(str.length() - 1);
                    str.append(" FROM " + srcTbl);
                    //Query for all records
                    String[][] values = queryRecords(str.toString(), null, srcDb);
                    if (values == null) {
                        break;
                    }

                    //Insert all records to destination table(based on table name)
                    for (int j = 0; j < values.length; j++) {
                        String[] value = values[j];
                        if (value.length == colNames.size()) {
                            cv = new ContentValues();
                            for (int i = 0; i < value.length; i++) {
                                cv.put(colNames.get(i), value[i]);
                            }
                            // Rows are inserted without clearing the destination first; a failed
                            // insert, such as a duplicate key, returns -1 and is ignored.
                            descDb.insert(descTbl, null, cv);
                        }
                    }
                    // Each source table is matched to at most one destination table, so the inner
                    // loop stops after the first equal name.
                    break;
                }
            }
        }
    }

}
