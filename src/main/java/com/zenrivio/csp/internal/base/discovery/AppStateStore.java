/*
 * Reads and writes per-app rows of the tb_appid table, each holding a state string and a
 * ppMeteringData string keyed by app_id. Each method gets a handle through openSession, calls
 * prepare with the stored context and true, runs its query or write, and then releases the handle
 * in finally. The two setters share one static lock, so writes from every AppStateStore instance
 * run one at a time, while reads take no lock. A setter updates first and inserts only when no row
 * matched, filling the column it does not set with a default.
 */
package com.zenrivio.csp.internal.base.discovery;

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

public class AppStateStore {

	private static final String TAG = "b";
	/**
	 * Static and fair (true): one lock for all instances, granted to waiting threads in arrival
	 * order; only setState and setPpVersion take it.
	 */
	private static final ReentrantLock lock = new ReentrantLock(true);
	private Context context = null;

	public AppStateStore(Context context) {
		this.context = context;
	}

	/**
	 * Every method here passes the tb_appid entry from TableRegistry and releases the returned
	 * wrapper in its finally block.
	 */
	public DatabaseWrapper openSession(DatabaseFile dbinfo) {
		return DatabaseFactory.getInstance().getHandle(dbinfo);
	}
	
	public String getState(String appId) {

		// "0" is what a caller gets when prepare fails, no row matches or the query throws.
		String state = "0";
		DatabaseWrapper database = this.openSession(TableRegistry.getPrimaryType("tb_appid"));
		Cursor cursor = null;

		try {

			// An early return from inside try still runs finally, so release is called on this
			// handle even when prepare returned false.
			if (!database.prepare(context, true)) {
				return state;
			}

			String query = "SELECT state FROM tb_appid where app_id=?";

			cursor = database.rawQuery(query, new String[] { appId });

			// Only the first matching row is read; any further rows with the same app_id are
			// ignored.
			if (cursor.moveToFirst()) {
				state = cursor.getString(0);
			}

		} catch (Exception e) {
			LogHub.error(TAG, "Exception in get : " + e.getMessage());
		} finally {

			if (cursor != null && !cursor.isClosed()) {

				cursor.close();
			}
			database.release();
		}

		// If state is not assigned, default to 0
		if (state == null || state.isEmpty()) {
			state = "0";
		}

		return state;
	}

	/**
	 * Maps the first column to the second column of every row from SELECT *, so the result depends
	 * on the table's column order. It is empty when prepare fails or the table has no rows; if an
	 * error occurs mid-loop, the rows already read are kept.
	 */
	public HashMap<String, String> getAllStates() {

		HashMap<String, String> allData = new HashMap<String, String>();
		DatabaseWrapper database = this.openSession(TableRegistry.getPrimaryType("tb_appid"));
		Cursor cursor = null;

		try {

			if (!database.prepare(context, true)) {
				return allData;
			}

			String query = "SELECT * FROM tb_appid";

			cursor = database.rawQuery(query, null);

			// looping through all rows and adding to map
			if (cursor.moveToFirst()) {
				do {
					allData.put(cursor.getString(0), cursor.getString(1)); // Add
																			// to
																			// Map
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			LogHub.error(TAG, "Exception in get : " + e.getMessage());
		} finally {

			if (cursor != null && !cursor.isClosed()) {

				cursor.close();
			}

			database.release();
		}

		return allData;
	}

	public boolean setState(String appId, String state) {

		// Stays true unless the catch runs; prepare failure and a failed write leave through the
		// early false returns instead.
		boolean returnCode = true;
		lock.lock();

		DatabaseWrapper database = this.openSession(TableRegistry.getPrimaryType("tb_appid"));
		try {

			if (!database.prepare(context, true)) {
				return false;
			}

			ContentValues values = newContentValues();
			values.put("app_id", appId);
			values.put("state", state);

			// rowCount is the number of rows changed. For example, an existing app_id gives 1 and
			// skips the insert, while an unknown app_id gives 0 and falls through to the insert.
			long rowCount = database.update("tb_appid", values, "app_id=?", new String[] { appId });
			// update failed, row doesn't exist. so insert.
			if (rowCount <= 0) {
				
				// On the insert path only, the new row gets an empty ppMeteringData instead of the
				// table default; an existing row keeps its value.
				values.put("ppMeteringData", "");
				rowCount = database.insert("tb_appid", values);
			}
			// Holds either the update count or the insert result; zero or below means neither call
			// wrote a row.
			if (rowCount <= 0) {

				return false;
			}

		} catch (Exception e) {

			LogHub.error(TAG, "Exception in Store : " + e.getMessage());
			returnCode = false;
		} finally {

			database.release();
			// Unlocking in finally, after release, frees the lock on every exit, including both
			// early false returns.
			lock.unlock();
		}
		return returnCode;
	}
	
	public ContentValues newContentValues() {
		return new ContentValues();
	}

	/**
	 * Unlike getState, this returns null rather than a default when there is no row, when prepare
	 * fails or when the query throws.
	 */
	public String getPpVersion(String appId) {
		

		String ppversion = null;
		DatabaseWrapper database = this.openSession(TableRegistry.getPrimaryType("tb_appid"));
		Cursor cursor = null;

		try {

			if (!database.prepare(context, true)) {
				return ppversion;
			}

			String query = "SELECT ppMeteringData FROM tb_appid where app_id=?";

			cursor = database.rawQuery(query, new String[] { appId });

			if (cursor.moveToFirst()) {
				ppversion = cursor.getString(0);
			}

		} catch (Exception e) {
			LogHub.error(TAG, "Exception in getPPVersion : " + e.getMessage());
		} finally {

			if (cursor != null && !cursor.isClosed()) {

				cursor.close();
			}

			database.release();
		}

		return ppversion;
		
	}

	/**
	 * Same update-then-insert flow as setState, but for ppMeteringData; a newly inserted row gets
	 * state "0", the value getState reports for a missing row.
	 */
	public boolean setPpVersion(String appId, String ppVersion) {
		boolean returnCode = true;
		lock.lock();

		DatabaseWrapper database = this.openSession(TableRegistry.getPrimaryType("tb_appid"));
		try {

			if (!database.prepare(context, true)) {
				return false;
			}

			ContentValues values = newContentValues();
			values.put("app_id", appId);
			values.put("ppMeteringData", ppVersion);

			long rowCount = database.update("tb_appid", values, "app_id=?", new String[] { appId });
			// update failed, row doesn't exist. so insert.
			if (rowCount <= 0) {
				
				// new row gets the default app state
				values.put("state", "0");
				rowCount = database.insert("tb_appid", values);
			}
			if (rowCount <= 0) {

				return false;
			}

		} catch (Exception e) {

			LogHub.error(TAG, "Exception in storePPVersion : " + e.getMessage());
			returnCode = false;
		} finally {

			database.release();
			lock.unlock();
		}
		return returnCode;

	}
}
