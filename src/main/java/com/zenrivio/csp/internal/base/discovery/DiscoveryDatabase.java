/*
 * Stores and reads service-discovery records in the tb_servicediscovery table, keyed by
 * application id, with a process-wide KeyedListCache in front of the database. saveDiscovery packs
 * the four columns sdjson, ttl, routing_params and etag into ContentValues. storeRecord upserts
 * them into every database file that TableRegistry lists for the table, and on success the same
 * four strings go into the cache. getDiscovery reads the cache first, falls back to the primary
 * database file on a miss, and rebuilds a CspProfile from the four values in that fixed order.
 * Writes are serialized by a static fair lock; reads take no lock.
 */
package com.zenrivio.csp.internal.base.discovery;

import android.content.ContentValues;
import android.content.Context;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.KeyedListCache;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class DiscoveryDatabase {

    private static final String TAG = "j";
    /**
     * A fair lock shared by all instances serializes writes across threads; storeRecord takes it
     * and releases it once per database file.
     */
    private static final ReentrantLock dbLock = new ReentrantLock (true);

    private Context context;
    /**
     * This class only puts lists of exactly four strings into the cache, in column order sdjson,
     * ttl, routing_params, etag.
     */
    private KeyedListCache cache;

    public DiscoveryDatabase(Context context) {
        this.context = context;
        cache = this.getCacheInstance();
    }

    /**
     * Upserts one row per database file: it tries an UPDATE matching appid, and only when no row
     * changed does it add the appid column and INSERT. Returns true if any file reported a
     * positive count, so success on one file and failure on another still gives true. Exceptions
     * are logged per file and the loop moves on.
     */
    private boolean storeRecord(String appId, ContentValues contentValues) {
        boolean taskCompleted = false;
        String user_adb_across_dbs = "tb_servicediscovery";
        ArrayList<DatabaseFile> dbFiles = TableRegistry.getTypesForTable(user_adb_across_dbs);
        for (DatabaseFile dbFile: dbFiles) {
            // The lock is taken before the handle is fetched and released in finally, so a failing
            // prepare or update does not leave it held.
            dbLock.lock();
            DatabaseWrapper database = getDatabaseHelper(dbFile);
            try {
                if (database.prepare(context, true)) {
                    long rowsUpdated = (long) database.update(user_adb_across_dbs, contentValues, "appid= ?", new String[] {appId});
                    if (rowsUpdated <= 0) {
                        // Because contentValues is shared across iterations, once appid is added
                        // here, later files also see the appid column in their update values.
                        contentValues.put("appid", appId);
                        rowsUpdated = (long) database.insert(user_adb_across_dbs, contentValues);
                    }
                    // The insert result reuses rowsUpdated, and any value above zero counts as
                    // success.
                    if (rowsUpdated > 0){
                        taskCompleted = true;
                    }
                }
            }
            catch (Exception ex) {
                LogHub.error(TAG, "Exception in storeToCoreDatabase : " + ex.getMessage());
            } finally {
                database.release();
                dbLock.unlock();
            }
        }
        return taskCompleted;
    }

    public KeyedListCache getCacheInstance() {
        return KeyedListCache.getInstance();
    }

    public DatabaseWrapper getDatabaseHelper(DatabaseFile databaseFile) {
        return DatabaseFactory.getInstance().getHandle(databaseFile);
    }

    /**
     * Returns null when the database cannot be opened, when no four-column row exists, or when
     * sdjson fails to parse. The cache is filled only after a successful database read
     * (cacheMiss), so a cache hit is not written back.
     */
    public CspProfile getDiscovery(String appId) {
        ArrayList<String> values = null;
        String sdJson = "", ttl = "";
        boolean cacheMiss = false;

        final DatabaseFile primaryDbType = TableRegistry.getPrimaryType("tb_servicediscovery");
        final DatabaseWrapper databaseWrapper = getDatabaseHelper(primaryDbType);

        values = getCacheInstance().get("tb_servicediscovery", appId);
        // A null or empty cached list counts as a miss.
        if(values==null||values.size()==0) {
            try {
                if (databaseWrapper.prepare(context, true)) {
                    String queryFields = "SELECT sdjson, ttl, routing_params,etag FROM tb_servicediscovery WHERE appid=?";
                    values = (ArrayList<String>) databaseWrapper.queryStrings(queryFields, new String[]{appId});
                } else {
                    LogHub.error(TAG, "Unable to open database");
                    return null;
                }
                // Reached only if prepare succeeded and queryStrings did not throw; an exception
                // leaves values as they were and cacheMiss false.
                cacheMiss = true;
            }
            catch (Exception ex) {
                LogHub.error(TAG, "Exception in get : " + ex.getMessage());
            } finally {
                databaseWrapper.release();
            }
        }
        // Guards the positional reads below; for example, a row read back as three values gives
        // null.
        if (values == null || values.size() != 4) {
            return null;
        }
        if(cacheMiss) {
            cache.put("tb_servicediscovery", appId, values);
        }
        sdJson = values.get(0);
        ttl = values.get(1);
        String routingParams = values.get(2);
        String etag = values.get(3);
        CspProfile result = (CspProfile) this.createDiscovery();

        if (result.load(sdJson) == false) {
            return null;
        }

        result.setTtl(ttl);
        // routing_params is stored as a JSON string and is turned back into a map here.
        result.setRoutingParams(StringUtils.jsonStringToMap(routingParams));
        // The etag column travels on the profile as its status message, which ServiceDiscovery
        // later sends as If-None-Match.
        result.setStatusMessage(etag);
        return result;
    }

    /**
     * Writes first, then caches in the same column order that getDiscovery reads. The cache is
     * updated only when at least one database write succeeded.
     */
    public boolean saveDiscovery(String appId, String sdJson, String ttl, String routingParams, String etag) {
        ContentValues contentValues = (ContentValues) this.createValues();
        contentValues.put("sdjson", sdJson);
        contentValues.put("ttl", ttl);
        contentValues.put("routing_params", routingParams);
        contentValues.put("etag", etag);
        boolean taskCompleted = storeRecord(appId, contentValues);
        if(taskCompleted) {
            ArrayList<String> values = new ArrayList<String>();
            values.add(sdJson);
            values.add(ttl);
            values.add(routingParams);
            values.add(etag);
            cache.put("tb_servicediscovery", appId, values);
            return true;
        }
        return false;
    }

    public CspProfile createDiscovery() {
        return (CspProfile) new CspProfile();
    }

    public ContentValues createValues() {
        return (ContentValues) new ContentValues();
    }
}
