/*
 * Keeps a single device enrollment record in tb_deviceinfo, fronted by the shared KeyedListCache
 * under the pair ("tb_deviceinfo", "deviceid"). getDeviceInfo reads the cache first and queries
 * the database only on a miss, then caches what it read. storeDeviceInfo replaces every row with
 * one new row, refreshes the cache with the same five strings and saves the client id to
 * preferences. Both depend on the fixed order deviceid, tempid, ttl, lastEnrollmentTime,
 * enrollstatus, which the query, the cache list and the index reads must all share.
 */
package com.zenrivio.csp.internal.base.enrollment;

import android.content.ContentValues;
import android.content.Context;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.KeyedListCache;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.device.PreferenceStore;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;

/** @exclude */
public class DeviceInfoStore {

	private Context context = null;
	private KeyedListCache cache = null;
	private final static String TAG = "c";

	public DeviceInfoStore(Context context) {
		this.context = context;
		// A process-wide instance, so a row cached by one store object is seen by every other.
		cache = KeyedListCache.getInstance();
	}

	public DatabaseWrapper openDatabase(DatabaseFile dbFile) {
		return DatabaseFactory.getInstance().getHandle(dbFile);
	}

	public EnrollmentInfo getDeviceInfo() {

		// Open database
		DatabaseWrapper enrollDb = null;
		DatabaseFile dbPath = TableRegistry.getPrimaryType("tb_deviceinfo");
		enrollDb = openDatabase(dbPath);

		boolean isDbQuried = false;
		// A non-empty cached list skips the database entirely.
		ArrayList<String> deviceRow = cache.get("tb_deviceinfo", "deviceid");

		// Not cached: read the row from the database
		if (deviceRow == null || deviceRow.size() == 0) {
			try {
				// Open the database
				if (!enrollDb.prepare(context, true)) {
					LogHub.error(TAG, "Unable to open database");
					return null;
				}
				// The column order here must match the indexes read below and the order
				// storeDeviceInfo caches.
				deviceRow = enrollDb.queryStrings("SELECT deviceid, tempid, ttl,lastEnrollmentTime,enrollstatus FROM tb_deviceinfo", null);
				isDbQuried = true;
			} catch (Exception e) {
				LogHub.error(TAG, "Exception in get : " + e.getMessage());
			} finally {
				enrollDb.release();
			}
		}
		// Exactly five values are required. An empty table, a failed query or any other count
		// gives null, and such a result is never cached.
		if (deviceRow == null || deviceRow.size() != 5) {
			return null;
		}

		if (isDbQuried) {
			// Only freshly queried rows are cached; a cache hit is not written back.
			cache.put("tb_deviceinfo", "deviceid", deviceRow);
		}
		EnrollmentInfo deviceInfo = new EnrollmentInfo();
		DeviceIdentity devId = new DeviceIdentity();

		devId.setClientId(deviceRow.get(0));
		devId.setNonce(deviceRow.get(1));
		// Long.valueOf runs outside the try, so non-numeric ttl or time text throws
		// NumberFormatException to the caller.
		devId.setTtl(Long.valueOf(deviceRow.get(2)));
		deviceInfo.setDeviceIdentity(devId);
		deviceInfo.setLastEnrollmentTime(Long.valueOf((deviceRow.get(3))));
		deviceInfo.setEnrollStatus(deviceRow.get(4));
		return deviceInfo;

	}

	public void saveSetting(String deviceId) {
		PreferenceStore.setDeviceId(context, deviceId);
	}

	public boolean storeDeviceInfo(EnrollmentInfo deviceInfo) {

		String fxName = "Store";

		// Open database
		DatabaseWrapper enrollDb = null;
		DatabaseFile dbPath = TableRegistry.getPrimaryType("tb_deviceinfo");
		enrollDb = openDatabase(dbPath);

		try {
			// Checked inside the try so that finally still releases the handle that was already
			// opened.
			if (deviceInfo == null) {
				LogHub.error(TAG, "cspEnroll info was null in store method");
				return false;
			}

			// Open the database
			if (!enrollDb.prepare(context, true)) {
				LogHub.error(TAG, "Unable to open CspDatabase");
				return false;
			}

			// Delete all stale rows.
			long returnValue = enrollDb.delete("tb_deviceinfo", null, null);
			if (returnValue < 0)
				return false;

			DeviceIdentity deviceIdentity = deviceInfo.getDeviceIdentity();
			ContentValues values = newContentValues();
			values.put("deviceid", deviceIdentity.getClientId());
			values.put("tempid", deviceIdentity.getNonce());
			values.put("ttl", deviceIdentity.getTtlString());
			values.put("lastEnrollmentTime", String.valueOf(deviceInfo.getLastEnrollmentTime()));
			values.put("enrollstatus", deviceInfo.getEnrollStatus());

			returnValue = enrollDb.insert("tb_deviceinfo", values);

			if (returnValue <= 0) {
				return false;
			}

			// The cache is refreshed only after the insert succeeds, in the same order as the
			// SELECT in getDeviceInfo.
			ArrayList<String> deviceRow = new ArrayList<String>();
			deviceRow.add(deviceIdentity.getClientId());
			deviceRow.add(deviceIdentity.getNonce());
			deviceRow.add(String.valueOf(deviceIdentity.getTtl()));
			deviceRow.add(String.valueOf(deviceInfo.getLastEnrollmentTime()));
			deviceRow.add(deviceInfo.getEnrollStatus());
			cache.put("tb_deviceinfo", "deviceid", deviceRow);

			// Runs last; if it throws, the method returns false although the row and the cache are
			// already written.
			saveSetting(deviceIdentity.getClientId());
		} catch (Exception e) {
			LogHub.error(TAG, "Exception in " + fxName + " : " + e.getMessage());
			return false;
		} finally {
			enrollDb.release();

		}

		return true;
	}

	public  ContentValues newContentValues() {
		return new ContentValues();
	}

}
