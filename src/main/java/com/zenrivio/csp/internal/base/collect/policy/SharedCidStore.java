/*
 * Stores shared ids in the tb_sharedcid table, one row per package name, and reads back the recent
 * ones. saveSharedCid updates the row for a package or inserts it, stamping the current Unix time.
 * getSharedCids returns the ids stamped within the last week, newest first. Each database access
 * obtains a handle from DatabaseFactory, prepares it and releases it in a finally block.
 */
package com.zenrivio.csp.internal.base.collect.policy;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class SharedCidStore {
    private Context context;
    /**
     * Static and fair, so saves from every instance in the process run one at a time, in arrival
     * order. Reads do not take this lock.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private static final String logTag = "s";

    public SharedCidStore(Context context) {
        this.context = context;
    }

    public DatabaseWrapper getDbHandle(DatabaseFile databaseFile) {
        return DatabaseFactory.getInstance().getHandle(databaseFile);
    }

    /**
     * Returns null when the database cannot be prepared. Otherwise it returns a list that is empty
     * when no row qualifies. An exception is logged and the list collected so far is returned.
     */
    public ArrayList<String> getSharedCids() {
        Cursor cursor = null;
        ArrayList cidList = new ArrayList();
        DatabaseWrapper dbWrapper = getDbHandle(TableRegistry.getPrimaryType("tb_sharedcid"));

        try {
            if (!dbWrapper.prepare(context, true)) {
                return null;
            }

            cursor = dbWrapper.rawQuery("select cid, lastupdated, packagename, value from tb_sharedcid", null);
            if (cursor.moveToFirst()) {
                //Store all datetime and entry at each row. The datetime will be used for sorting
                Map<String, Long> cidVersionMap = new HashMap<>();
                do {
                    String cidValue = cursor.getString(0);
                    try {
                        // A row is kept only when lastupdated parses as a number and is less than
                        // 604800 (one week in seconds) old. With the clock at 1,000,000, a stamp
                        // of 400,000 stays (1,004,800 > 1,000,000) and 395,000 drops. Unparseable
                        // stamps are logged and skipped. A cid seen on several rows keeps the
                        // stamp of the last row read.
                        Long cidVersion = Long.valueOf(cursor.getString(1));
                        if ((cidVersion + 60 * 60 * 24 * 7) > DeviceUtils2.getUnixTime()) {
                            cidVersionMap.put(cidValue, cidVersion);
                        }
                    } catch (NumberFormatException e) {
                        LogHub.error(logTag, "NumberFormatException in get : " + e.getMessage());
                    }
                } while (cursor.moveToNext());

                Set<Map.Entry<String, Long>> entries = cidVersionMap.entrySet();

                //Sort all records based on time - latest date comes first
                List<Map.Entry<String, Long>> listOfEntries = new ArrayList<>(entries);
                Collections.sort(listOfEntries, new Comparator<Map.Entry<String, Long>>() {
                    @Override
                    public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                        return o2.getValue().compareTo(o1.getValue());
                    }
                });

                for (Map.Entry<String, Long> entry : listOfEntries) {
                    cidList.add(entry.getKey());
                }
            }

        } catch (Exception ex) {
            LogHub.error(logTag, "Exception in get : " + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            dbWrapper.release();
        }
        return cidList;
    }

    /**
     * Returns true only when an update or insert reports a positive result. A preparation failure,
     * a non-positive result or an exception returns false. The lock is held across the whole
     * write.
     */
    public boolean saveSharedCid(String sharedId, String packageName, String value) {
        lock.lock();
        DatabaseWrapper dbWrapper = getDbHandle(TableRegistry.getPrimaryType("tb_sharedcid"));
        try {
            long recordId;

            if (!dbWrapper.prepare(context, true)) {
                return false;
            }

            ContentValues dbRecord = newContentValues();
            dbRecord.put("value", value);
            dbRecord.put("cid", sharedId);
            dbRecord.put("lastupdated", String.valueOf(DeviceUtils2.getUnixTime()));

            // Updating first keeps a single row per package. packagename is added to the values
            // only for the insert, since the update selects rows by it.
            recordId = dbWrapper.update("tb_sharedcid",
                    dbRecord,
                    "packagename = ?",
                    new String[]{packageName}
            );
            if (recordId <= 0) {
                dbRecord.put("packagename", packageName);
                recordId = dbWrapper.insert("tb_sharedcid", dbRecord);
            }

            if (recordId <= 0) {
                return false;
            }

        } catch (Exception ex) {
            LogHub.error(logTag, "Exception in set : " + ex.getMessage());
            return false;
        } finally {
            dbWrapper.release();
            lock.unlock();
        }
        return true;
    }

    public ContentValues newContentValues() {
        return new ContentValues();
    }

}
