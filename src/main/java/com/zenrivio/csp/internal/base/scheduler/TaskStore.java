/*
 * Persists each task's last execution time, in unix seconds, in the tb_tasks table, keyed by task
 * name, using a DatabaseWrapper from DatabaseFactory for that table's database file. Loading reads
 * all rows into a map in one query, and storing updates the named row or inserts it when absent.
 * Stores from every instance are serialized by one static fair lock; loads take no lock.
 */
package com.zenrivio.csp.internal.base.scheduler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class TaskStore {
    private static final String TAG = "CspTaskStore";
    /**
     * Static, so it serializes stores across every TaskStore instance, not just within one.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private Context context;

    public TaskStore(Context context) {
        this.context = context;
    }

    public DatabaseWrapper getDatabase(DatabaseFile databaseFile)
    {
        return DatabaseFactory.getInstance().getHandle(databaseFile);
    }

    /**
     * Load all the last execution times of the tasks and store them to the
     * task-last execution hash map. The last execution time is unix time format
     * and it is read from into long variables.
     *
     * @return task names with last execution time
     */
    public HashMap<String, Long> loadLastExecutions() {

        DatabaseWrapper database = getDatabase(TableRegistry.getPrimaryType("tb_tasks"));

        Cursor cursor = null;
        // Created before any database access, so every failure path returns an empty map instead
        // of null.
        HashMap<String, Long> lastExecutionTimes = new HashMap<String, Long>();
        try {
            if (!database.prepare(this.context, true)) {
                LogHub.error(TAG,
                        "Failed to open database for retrieving task");
                return lastExecutionTimes;
            }
            cursor = database.rawQuery("SELECT name,lastExecution from tb_tasks", null);
            if (cursor.moveToFirst()) {

                // store the results to a ArrayList
                do {
                    String taskName = cursor.getString(0);
                    // Times are stored as text; a value that does not parse as a long throws into
                    // the catch, leaving only the rows already read in the map.
                    long last_execution = Long.valueOf(cursor.getString(1));
                    lastExecutionTimes.put(taskName, last_execution);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
                // Not governed by the if above; release runs on every path after getDatabase.
                database.release();
        }

        return lastExecutionTimes;
    }

    /**
     * Returns false when the database cannot be opened or the name is null or empty; the open
     * check runs first, so a bad name still costs one prepare and release.
     */
    public boolean storeLastExecution(String taskname, long lastExecution) {

        String last_execution = String.valueOf(lastExecution);
        lock.lock();
        DatabaseWrapper database = getDatabase(TableRegistry.getPrimaryType("tb_tasks"));

        try {
            if (!database.prepare(this.context, true)) {
                LogHub.error(TAG,
                        "Failed to open database while storing tasks");
                return false;
            }
            if (null == taskname || taskname.isEmpty()) {
                LogHub.error(TAG,
                        "taskname passed to task store is empty");
                return false;
            }

            ContentValues values = newContentValues();
            values.put("name", taskname);
            // Saved as the decimal string of the seconds, matching how loadLastExecutions parses
            // it back.
            values.put("lastExecution", last_execution);
            String whereClause = "name=?";

            long nRslt = database.update("tb_tasks", values,
                    whereClause, new String[] { taskname });
            // No row updated means this task name has no stored time yet, so a new row is inserted
            // with the same values.
            if (nRslt <= 0) {
               nRslt = database.insert("tb_tasks", values);
            }
            return nRslt > 0;
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in Store : " + e.getMessage());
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
