/*
 * Persists one callback path per app id in the tb_devicecallback table and reads all stored paths
 * back. Each method looks up the database file that holds the table, gets a handle through
 * openDatabase, prepares it with the stored context and releases it in a finally block.
 * storeCallback updates the row for an app id and inserts one only when the update changed
 * nothing. It holds a fair static lock shared by every instance; getCallbackPaths reads without
 * that lock.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/** @exclude */
public class DeviceCallbackStore {

	private static final String TAG = "b";
	/**
	 * Static and fair, so storeCallback calls from all instances run one at a time in arrival
	 * order, which keeps one caller's update-then-insert pair from interleaving with another's.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock(true);

	private  Context context = null;

	public DeviceCallbackStore(Context context) {

		this.context = context;

	}

	/**
	 * Every read and write in this class gets its handle here, from the factory's shared instance.
	 */
	public  DatabaseWrapper openDatabase(DatabaseFile dbFile) {
		return DatabaseFactory.getInstance().getHandle(dbFile);
	}

	/**
	 * Returns an empty list when the table has no rows, and the paths read so far when an
	 * exception is logged. It returns null only when the database cannot be prepared.
	 */
	public  ArrayList<String> getCallbackPaths() {

		ArrayList<String> callbackPaths = new ArrayList<String>();
		// Open database
		DatabaseWrapper devicecallbackstoreDb = null;
		// The table name selects which database file holds the table.
		DatabaseFile dbPath = TableRegistry.getPrimaryType("tb_devicecallback");
		devicecallbackstoreDb = openDatabase(dbPath);

		// Execute query
		Cursor c = null;
		try {
			// Open the database
			if (!devicecallbackstoreDb.prepare(context, true)) {
				return null;
			}
			// Read all stored callback rows
			c = devicecallbackstoreDb.rawQuery("SELECT * FROM tb_devicecallback", null);

			if (c.moveToFirst()) {
				do {
					// Reads by position: SELECT * gives no column list, so this relies on the path
					// being the table's second column.
					String path = c.getString(1);
					callbackPaths.add(path);
				} while (c.moveToNext());
			} else {
				return callbackPaths;
			}

		} catch (Exception e) {
			LogHub.error(TAG, "Exception in get : " + e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
			// Runs on every path, including the early returns inside the try.
			devicecallbackstoreDb.release();
		}

		return callbackPaths;
	}

	/**
	 * Stores the callback path of an app id in tb_devicecallback
	 * 
	 */
	public  boolean storeCallback(String appid, String dllPath) {
		String fxName = "Store";
		// Taken before the handle is opened and released in finally after the handle, so the lock
		// also covers the prepare step.
		LOCK.lock();
		long returnValue = 0;
		DatabaseWrapper devicecallbackstoreDb = null;
		DatabaseFile dbPath = TableRegistry.getPrimaryType("tb_devicecallback");
		devicecallbackstoreDb = openDatabase(dbPath);
		try {
			// Open the database
			if (!devicecallbackstoreDb.prepare(context, true)) {
				return false;
			}

			ContentValues values = newContentValues();
			values.put("dllpath", dllPath);

			// The result is the number of rows changed; zero means no row exists yet for this
			// appid.
			returnValue = devicecallbackstoreDb.update("tb_devicecallback", values, "appid = ?", new String[] { appid });

			if (returnValue <= 0) {
				// appid is added only for the insert, because the update matched on it through the
				// where clause.
				values.put("appid", appid);
				returnValue = devicecallbackstoreDb.insert("tb_devicecallback", values);
			}

			// Any non-positive result from the update-or-insert is reported as failure.
			if (returnValue <= 0) {
				return false;
			}
		} catch (Exception e) {
			LogHub.error(TAG, "Exception in " + fxName + " : " + e.getMessage());
			return false;
		} finally {
			devicecallbackstoreDb.release();
			// Unlocking in finally means early returns and exceptions still free the lock for the
			// next writer.
			LOCK.unlock();
		}
		return true;
	}

	public  ContentValues newContentValues() {
		return new ContentValues();
	}

}
