/*
 * Reads and writes name/value rows of the tb_initproperties table through a DatabaseWrapper that
 * DatabaseFactory hands out for the table's registered database file. Each call opens the handle
 * with prepare and gives it back with release when it is done. Writes from every instance are
 * serialized by one static fair lock, while reads take no lock.
 */
package com.zenrivio.csp.internal.base.scheduler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class PropertyStore {
    private static final String TAG = "g";
    /**
     * Static, so it is shared by every PropertyStore instance; being fair, it grants waiting
     * writers the lock in arrival order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    private Context context;

    public PropertyStore(Context context) {
        this.context = context;
    }

    public DatabaseWrapper getDatabase(DatabaseFile databaseFile)
    {
        return DatabaseFactory.getInstance().getHandle(databaseFile);
    }

    /**
     * Get the InitProperties property values
     *
     * @return ArrayList
     */
    public ArrayList<String> getAllValues() {
        // Stays null unless the query returns at least one row, so callers get null for an empty
        // table, a failed prepare or an early query failure, never an empty list.
        ArrayList<String> valueList = null;
        Cursor cursor = null;
        DatabaseWrapper database = getDatabase(TableRegistry.getPrimaryType("tb_initproperties"));
        try {
            if(!database.prepare(this.context, true))
            {
                return null;
            }

            cursor = database.rawQuery("select value from tb_initproperties", null);
            if (cursor.moveToFirst()) {

                valueList = new ArrayList<String>();
                // store the results to a ArrayList
                do {
                    String propertyValue = cursor.getString(0);
                    valueList.add(propertyValue);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            // Only the close is governed by the if; release runs on every path after getDatabase,
            // including after a failed prepare.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
                database.release();
        }
        return valueList;
    }

    /**
     * Upsert under the shared lock: it updates the row with this name, and inserts one if none
     * matched. Returns true only when the update touched a row or the insert returned a positive
     * result.
     */
    public boolean setValue(String paramName, String paramVal) {
        lock.lock();
        DatabaseWrapper database = getDatabase(TableRegistry.getPrimaryType("tb_initproperties"));

        try {
            if(!database.prepare(this.context, true))
            {
                return false;
            }

            ContentValues values = newContentValues();

            values.put("value", paramVal);
            // The timestamp is stored as the decimal string of the unix time from DeviceUtils2.
            values.put("lastupdated",
                    String.valueOf(DeviceUtils2.getUnixTime()));
            long nRslt = database.update("tb_initproperties",
                    values, "name = ?", new String[] { paramName });

            // Zero rows updated means no row carries this name yet; "name" is added only now
            // because the update finds the row through the where clause instead.
            if (nRslt <= 0) // no row updated
            {
                // so inserting value
                values.put("name", paramName);
                nRslt = database.insert(
                        "tb_initproperties",
                        values);
            }

            return nRslt > 0;

        } catch (Exception e) {
            LogHub.error(TAG, "Exception in set : " + e.getMessage());
            return false;
        } finally {
            database.release();
            lock.unlock();
        }
    }

    public ContentValues newContentValues() {
        return new ContentValues();
    }

}
