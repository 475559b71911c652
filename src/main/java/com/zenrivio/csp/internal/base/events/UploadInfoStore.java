/*
 * Keeps the last upload time for each pair of application id and event type in tb_eventupload.
 * storeUploadInfo writes one pair's time by trying an update and inserting when nothing was
 * updated. getAllItems reads every row back into a map keyed by EventKey. A fair static lock
 * shared by all instances serializes the writes so two update-then-insert sequences do not
 * interleave; reads do not take the lock.
 */
package com.zenrivio.csp.internal.base.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.event.EventKey;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Upload info Store
 */
public class UploadInfoStore {

    private Context context;

    private final static String TAG = "a";

    /**
     * Static, so it guards writes across every instance; fair, so waiting threads get it in
     * arrival order.
     */
    private final static ReentrantLock lock = new ReentrantLock(true);


    /**
     * Constructor
     *
     * @param context
     */
    public UploadInfoStore(Context context) {

        this.context = context;
    }


    /**
     * @param dbHandle
     * @return database
     */
    public DatabaseWrapper getDatabase(DatabaseFile dbHandle) {

        return DatabaseFactory.getInstance().getHandle(dbHandle);
    }


    /**
     * Retrieve all items in the tb_eventupload table
     *
     * @return HashMap of all items in the table, null if the database could not be opened
     */
    public HashMap<EventKey, Long> getAllItems() {

        // Stays null when prepare fails; an open table with no rows gives an empty map.
        HashMap<EventKey, Long> out = null;
        Cursor c = null;

        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_eventupload"));
        try {
            if (db.prepare(context, true) == false) {
                LogHub.error(TAG, "Failed to open database for getting AllItems");
                return null;
            }

            String s = "SELECT appid, eventtype, lastUploadTime from tb_eventupload;";
            c = db.rawQuery(s, null);

            out = new HashMap<EventKey, Long>();

            if (c.moveToFirst()) {
                do {
                    EventKey key = new EventKey();

                    // The app id becomes the key's category and the event type its key.
                    key.setCategory(c.getString(0));
                    key.setKey(c.getString(1));

                    out.put(key, c.getLong(2));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // The map may hold only the rows read before the exception.
            LogHub.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }

            db.release();
        }
        return out;
    }


    /**
     * db entry for the eventKey and the uploadTime
     *
     * @param appId
     * @param type
     * @param uploadTime
     * @return true/false
     */
    public boolean storeUploadInfo(String appId, String type, long uploadTime) {

        // Taken before the try so the finally block's unlock always matches a held lock.
        lock.lock();
        DatabaseWrapper db = getDatabase(TableRegistry.getPrimaryType("tb_eventupload"));
        try {
            if (!db.prepare(context, true)) {
                LogHub.error(TAG, "Failed to open database while storing events upload info");
                return false;
            }

            ContentValues data = newValues();
            data.put("appid", appId);
            data.put("eventType", type);
            data.put("lastUploadTime", uploadTime);

            // Upsert: the first time an app and type pair is stored, the update matches no row and
            // returns zero, so the insert below adds it; later calls just update the row's time.
            long rowid = db.update("tb_eventupload", data, "appid=? AND eventType=?", new String[]
                    {appId, type});

            if (rowid <= 0) {
                rowid = db.insert("tb_eventupload", data);
            }

            // Both the update and the insert failing to touch a row returns false.
            if (rowid <= 0) {
                return false;
            }

            return true;
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in Store : " + e.getMessage());
        } finally {
            db.release();
            lock.unlock();
        }
        return false;
    }


    /**
     * @return new ContentValues
     */
    public ContentValues newValues() {
        return new ContentValues();
    }
}
