/*
 * Persists telemetry as JSON strings in the tb_telemetrystore table through a DatabaseWrapper
 * obtained from DatabaseFactory. storeEvents inserts each string as its own row under a new random
 * UUID, readEvents returns the stored strings, and clearEvents deletes all rows. Each operation
 * prepares the wrapper before touching the table and releases it in a finally block, so the handle
 * is released after a failed prepare or an exception too. Failures are logged rather than thrown.
 */
package com.zenrivio.csp.internal.base.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class TelemetryStore {
    private static final String TAG = "j";
    private static final ReentrantLock LOCK = new ReentrantLock(true);
    private Context context;

    public TelemetryStore(Context cntxt) {
        this.context = cntxt;
    }


    /**
     * Called once per operation instead of keeping a handle in a field.
     */
    public DatabaseWrapper resolveDatabase(DatabaseFile dbTableName) {
        return DatabaseFactory.getInstance().getHandle(dbTableName);
    }


    /**
     * Returns null rather than an empty list when the table is empty, the database cannot be
     * opened or the query fails before the first row. Only the jsonvalue column is kept; the
     * selected id is ignored.
     */
    public ArrayList<String> readEvents() {

        ArrayList<String> arrayList = null;
        DatabaseWrapper databaseWrapper = resolveDatabase(TableRegistry.getPrimaryType("tb_telemetrystore"));
        Cursor cursor = null;
        try {
            if (databaseWrapper.prepare(this.context, false)) {

                cursor = databaseWrapper.rawQuery("select id,jsonvalue  from tb_telemetrystore ", null);
                if (cursor.moveToFirst()) {
                    arrayList = new ArrayList<>();
                    do {
                        String jsonString = cursor.getString(1);
                        arrayList.add(jsonString);
                    } while (cursor.moveToNext());

                }

            } else {

                LogHub.error(TAG, "Failed to open report database while retrieving");
            }

        } catch (Exception exception) {

            // rows read before the failure are still returned
            LogHub.error(TAG, "Exception in get : " + exception.getMessage());
        } finally {
            // The cursor is closed before the handle is released, and only when the query produced
            // one.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            databaseWrapper.release();
        }

        return arrayList;


    }


    /**
     * An empty list returns true without inserting anything, because isSaved is set before the
     * loop. A null list returns false without the database being prepared.
     */
    public boolean storeEvents(ArrayList<String> arrayList) {
        boolean isSaved = false;
        DatabaseWrapper databaseWrapper = resolveDatabase(TableRegistry.getPrimaryType("tb_telemetrystore"));

        if (arrayList != null) {
            try {
                if (!databaseWrapper.prepare(this.context, false)) {
                    LogHub.error(TAG, "Unable to open ReportDatabase");

                } else {

                    isSaved = true;
                    for (String str : arrayList) {
                        ContentValues newContentValues = newContentValues();
                        // Each row gets a fresh random UUID as its id, so identical JSON strings
                        // are stored as separate rows.
                        newContentValues.put("id", UUID.randomUUID().toString());
                        newContentValues.put("jsonvalue", str);
                        // A negative insert result counts as failure. The loop stops at that item
                        // and the method returns false, regardless of how many items were inserted
                        // before it.
                        if (databaseWrapper.insert("tb_telemetrystore", newContentValues) >= 0) {
                            isSaved = true;
                        } else {

                            isSaved = false;
                            break;


                        }

                    }
                }

            } catch (Exception exception) {

                LogHub.error(TAG, "Exception in Store : " + exception.getMessage());
                isSaved = false;

            } finally {
                databaseWrapper.release();
            }

            return isSaved;

        }

        LogHub.error(TAG, "items was null in store method");
        return false;

    }


    public void clearEvents() {

        DatabaseWrapper databaseWrapper = resolveDatabase(TableRegistry.getPrimaryType("tb_telemetrystore"));
        try {
            if (databaseWrapper.prepare(this.context, false)) {
                // A null selection and null arguments delete every row in the table.
                databaseWrapper.delete("tb_telemetrystore", (String) null, (String[]) null);
            } else {

                LogHub.error(TAG, "Failed to open database while clear");
            }
        } catch (Exception exception) {

            LogHub.error(TAG, "Exception in clear : " + exception.getMessage());
        } finally {
            databaseWrapper.release();

        }
    }


    /**
     * Creates the row container that storeEvents fills for each insert.
     */
    public ContentValues newContentValues() {
        return new ContentValues();
    }


}
