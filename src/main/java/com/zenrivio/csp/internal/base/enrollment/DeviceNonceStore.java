/*
 * Stores tempid1/tempid2 pairs in tb_devicenonceinfo, lists every tempid2 recorded for a given
 * tempid1, and empties the table. Each method gets a handle through openDatabase, prepares it with
 * the stored context and releases it in finally. No lock is used, and storeNonce always inserts
 * without looking for an existing pair.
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

/** @exclude */
public class DeviceNonceStore {

	private static final String TAG = "d";

	private  Context context = null;

	public DeviceNonceStore(Context context) {

		this.context = context;

	}

	public  DatabaseWrapper openDatabase(DatabaseFile dbFile) {
		return DatabaseFactory.getInstance().getHandle(dbFile);
	}

	/**
	 * Never returns null. The list is empty when the database cannot be prepared or nothing
	 * matches, and after a logged exception it holds whatever was read before the exception.
	 */
	public  ArrayList<String> getNonces(String deviceId) {

		ArrayList<String> deviceIds = new ArrayList<String>();
		// Open database
		DatabaseWrapper devicenonceDb = null;
		DatabaseFile dbPath = TableRegistry.getPrimaryType("tb_devicenonceinfo");
		devicenonceDb = openDatabase(dbPath);

		// Execute query
		Cursor c = null;
		try {
			// Open the database
			if (!devicenonceDb.prepare(context, true)) {
				return deviceIds;
			}
			// Read all tempid2 values stored for the given tempid1
			c = devicenonceDb.rawQuery("SELECT tempid2 FROM tb_devicenonceinfo where tempid1=?", new String[] { deviceId });

			// The deviceId argument is bound to the ? placeholder. A null cursor or no matching
			// row both end with the empty list.
			if (c != null && c.moveToFirst()) {
				do {
					// Index 0 is tempid2, the only column selected.
					String nonce = c.getString(0);
					deviceIds.add(nonce);
				} while (c.moveToNext());
			} else {
				return deviceIds;
			}

		} catch (Exception e) {
			LogHub.error(TAG, "Exception in get : " + e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
			devicenonceDb.release();
		}

		return deviceIds;
	}

	/**
	 * Deletes all the rows from Permanent Storage
	 * 
	 * @return False, in case of failure or zero rows getting affected. True otherwise.
	 */
	public  boolean clearNonces() {
		// Used only in the log message.
		String fxName = "delete";
		// Open database
		DatabaseWrapper devicenonceDb = null;
		DatabaseFile dbPath = TableRegistry.getPrimaryType("tb_devicenonceinfo");
		devicenonceDb = openDatabase(dbPath);
		try {
			// Open the database
			if (!devicenonceDb.prepare(context, true)) {
				return false;
			}

			// Delete all rows
			return devicenonceDb.delete("tb_devicenonceinfo", null, null) > 0;
		} catch (Exception e) {
			LogHub.error(TAG, "Exception in " + fxName + " : " + e.getMessage());
		} finally {
			devicenonceDb.release();
		}
		// Reached only after an exception has been logged.
		return false;
	}

	/**
	 * Stores a tempid pair in tb_devicenonceinfo
	 * 
	 */
	public  boolean storeNonce(String tempid1, String tempid2) {
		String fxName = "Store";

		// Open database
		DatabaseWrapper devicenonceDb = null;
		DatabaseFile dbPath = TableRegistry.getPrimaryType("tb_devicenonceinfo");
		devicenonceDb = openDatabase(dbPath);
		try {
			// Open the database
			if (!devicenonceDb.prepare(context, true)) {
				return false;
			}

			long returnValue = 0;
			ContentValues values = newContentValues();
			values.put("tempid1", tempid1);
			values.put("tempid2", tempid2);

			// Each call adds a row, so storing the same pair twice leaves two rows unless the
			// table schema rejects them.
			returnValue = devicenonceDb.insert("tb_devicenonceinfo", values);

			// Any non-positive insert result is reported as failure.
			if (returnValue <= 0) {
				return false;
			}
		} catch (Exception e) {
			LogHub.error(TAG, "Exception in CspDeviceIdStore " + fxName + " : " + e.getMessage());
			return false;
		} finally {
			devicenonceDb.release();

		}

		return true;
	}

	
	public  ContentValues newContentValues() {
		return new ContentValues();
	}

}
