package com.zenrivio.csp.internal.base;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;

/**
 * This class provides an interface to access key data ,like key ,salt,iteration count
 * key and iteration count populated from the lookup table.
 */
public class KeyStore {

	private static final String logTag = "h";
	private static HashMap<String, KeyStore> instances = new HashMap<String, KeyStore>();
	private final String tableName = "tb_keystore";
	private String appId;
	private String key;
	private String keyHash;
	private String secret;
	private int iterationCount = 1000;
	private int keySize = 6;
	private String metadata;
	private String extraData;
	/**
	 * Static, so it reflects the most recently constructed instance. getInstance reads it right
	 * after construction.
	 */
	private static boolean keystoreReady = false;

	private KeyStore(Context appContext, String id) {
		keystoreReady = loadFromDb(appContext, id);
	}


	/**
	 * Only loads that succeed are cached. A failed id returns null and is reloaded on the next
	 * call.
	 */
	public static KeyStore getInstance(Context appContext, String appId) {

		if (instances.containsKey(appId)) {
			return instances.get(appId);
		}

		// load from database
		KeyStore store = new KeyStore(appContext, appId);
		if (keystoreReady) {
			instances.put(appId, store);
			return store;
		}

		return null;
	}


	/**
	 * This method gives you the instance of database object.
	 *
	 * @return instance of the created/existing database object
	 */

	public DatabaseWrapper createDatabase(DatabaseFile type) {

		return DatabaseFactory.getInstance().getHandle(type);
	}

	/**
	 * Returns false when the key, secret or key hash column is empty, or when any exception is
	 * thrown. Columns are read by position 1 to 7 (column 0 is not read), so this depends on the
	 * table's column order.
	 */
	private boolean loadFromDb(Context appContext, String id) {

		// stays true when the database is not prepared or has no row for the id
		boolean retVal = true;

		DatabaseWrapper handle = createDatabase(TableRegistry.getPrimaryType(tableName));
		Cursor dbcursor = null;


		try {
			if (!handle.prepare(appContext, true)) {
				return true;
			}

			String selectQuery = "SELECT * from " + tableName + " WHERE app_id=?";
			dbcursor = handle.rawQuery(selectQuery, new String[]{id});
			if (dbcursor.moveToFirst()) {
				appId = id;
				key = dbcursor.getString(1);
				if (key == null || key.isEmpty()) {
					return false;
				}

				secret = dbcursor.getString(2);
				if (secret == null || secret.isEmpty()) {
					return false;
				}

				keyHash = dbcursor.getString(3);
				if (keyHash == null || keyHash.isEmpty()) {
					return false;
				}

				// An empty iteration count or key size keeps the defaults of 1000 and 6.
				String iter = dbcursor.getString(4);
				if (iter != null && !iter.isEmpty()) {
					// A non-numeric value throws NumberFormatException. It is caught below and the
					// load returns false.
					iterationCount = Integer.valueOf(iter);
				}

				String size = dbcursor.getString(5);
				if (size != null && !size.isEmpty()) {
					keySize = Integer.valueOf(size);
				}

				metadata = dbcursor.getString(6);
				if (metadata == null || metadata.isEmpty()) {
					metadata = "";
				}

				extraData = dbcursor.getString(7);
				if (extraData == null || extraData.isEmpty()) {
					extraData = "";
				}
			}
		} catch (Exception ex) {
			LogHub.error(logTag, "Exception in getDbValue : " + ex.getMessage());
			retVal = false;
		} finally {
			// close the cursor
			if (dbcursor != null && !dbcursor.isClosed()) {
				dbcursor.close();
			}
			// release the handle
			handle.release();

		}

		return retVal;
	}

	/**
	 * @return the appId
	 */
	public String getAppId() {
		// Getters return "" instead of null, so callers need no null check.
		return appId == null ? "" : appId;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key == null ? "" : key;
	}

	/**
	 * @return the secret
	 */
	public String getSecret() {
		return secret == null ? "" : secret;
	}

	/**
	 * @return the iterationCount
	 */
	public int getIterationCount() {
		return iterationCount;
	}

	/**
	 * @return the keySize
	 */
	public int getKeySize() {
		return keySize;
	}

	/**
	 * @return the extraData
	 */
	public String getExtraData() {
		return extraData == null ? "" : extraData;
	}

	/**
	 * @return the metadata
	 */
	public String getMetadata() {
		return metadata == null ? "" : metadata;
	}
}
