/*
 * Stores and reads string values by name in the tb_cdcproperties table, getting a database handle
 * from DatabaseFactory on each call and releasing it in a finally block. getProperty runs a
 * parameterized select and returns the first matching value, or null when no row matches, prepare
 * fails or an exception is caught. setProperty upserts: it updates the row for the name and
 * inserts one when nothing was updated, holding a class-wide fair lock so writes from all
 * instances run one at a time.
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

import java.util.concurrent.locks.ReentrantLock;

public class CdcPropertyStore {
	private Context context;
	/**
	 * Static and fair, so all instances share it and waiting writers get it in arrival order; only
	 * setProperty takes it.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock(true);

	public CdcPropertyStore(Context context) {
		this.context = context;
	}

	public ContentValues createValues() {
		return new ContentValues();
	}

	public DatabaseWrapper getDatabase(DatabaseFile file) {
		return DatabaseFactory.getInstance().getHandle(file);
	}

	public String getProperty(String key) {
		String temp = null;
		DatabaseWrapper sqlParser = getDatabase(TableRegistry.getPrimaryType("tb_cdcproperties"));
		Cursor cn = null;
		try {
			// When prepare returns false no query runs and the method returns null.
			if (sqlParser.prepare(context, true)) {
				cn = sqlParser.rawQuery("select value from tb_cdcproperties where name=?", new String[] { key });
				if (cn.moveToFirst()) {
					temp = cn.getString(0);
				}
			}

		} catch (Exception e) {
			LogHub.error("CdcPropertyStore","Exception in get : " + e.getMessage());

		} finally {
			// The cursor is closed before the handle is released, and release runs even when
			// prepare failed or the query threw.
			if (cn != null && !cn.isClosed()) {
				cn.close();
			}
			sqlParser.release();
		}
		return temp;
	}

	public boolean setProperty(String key, String value) {
		// Acquired outside the try, so the unlock in finally always pairs with a lock that is
		// held.
		LOCK.lock();
		DatabaseWrapper sqlParser = getDatabase(TableRegistry.getPrimaryType("tb_cdcproperties"));
		try {
			if (!sqlParser.prepare(context, true)) {
				return false;
			}

			ContentValues values = createValues();
			values.put("value", value);
			values.put("lastupdated", String.valueOf(DeviceUtils2.getUnixTime()));
			// A result of 0 means no row has this name yet, so the insert below runs; for example,
			// the first call for "x" updates 0 rows and inserts, and a later call updates 1 row
			// and skips the insert.
			long retVal = sqlParser.update("tb_cdcproperties", values, "name" + " = ?", new String[] { key });

			if (retVal <= 0) {
				// The name column is needed only on insert; the update matches by the where clause
				// instead.
				values.put("name", key);
				retVal = sqlParser.insert("tb_cdcproperties", values);
			}

			if (retVal <= 0) {
				return false;
			}

		} catch (Exception e) {
			LogHub.error("CdcPropertyStore","Exception in set : " + e.getMessage());
			return false;
		} finally {
			sqlParser.release();
			LOCK.unlock();
		}
		return true;
	}
}
