/*
 * Stores custom policies for each app and category in the tb_custompolicy table, keyed by appId
 * and category. Writes use an update-then-insert upsert on every database file registered for the
 * table, serialized by one fair class-wide lock; reads query only the table's primary file and
 * take no lock. Each row holds the policy body, the request parameters as JSON, an expiry time in
 * ttl, an etag and extra response headers. savePolicy records a request, storeCustomPolicy records
 * a fetched policy, and the getters read them back.
 */
package com.zenrivio.csp.internal.base.custompolicy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class CustomPolicyStore {

    private Context context;

    private static final String TAG = "f";
    /**
     * Static and fair, so writers from all instances are served in arrival order; only the two
     * write loops take it.
     */
    private static final ReentrantLock dbLock = new ReentrantLock(true);

    public CustomPolicyStore(Context context) {
        this.context = context;
    }

    private boolean storeToCoreDatabase(String appid, String category, ContentValues values) {

        // True when the upsert worked in at least one registered file, not necessarily in all of
        // them; a failing file is logged and the loop goes on.
        boolean rVal = false;
        ArrayList<DatabaseFile> dbFiles = TableRegistry.getTypesForTable("tb_custompolicy");
        for (DatabaseFile dbFile : dbFiles) {
      DatabaseWrapper coredb = this.getDatabase(dbFile);
            // Taken per file and released in finally together with the handle, even when prepare
            // fails or a query throws, so one bad file does not block the rest.
            dbLock.lock();
            try {
                if (coredb.prepare(context, true)) {
          long result = coredb.update("tb_custompolicy", values,
              "appId = ? AND category = ?",
              new String[]{appid, category});
                    // A result of zero or less means no row matched this appId and category, so
                    // one is inserted; values already hold appId from storeCustomPolicy.
                    if (result <= 0) {
            result = coredb.insert("tb_custompolicy", values);
                    }

                    if (result > 0) {
                        rVal = true;
                    }
        } else {
                    LogHub.error(TAG, "Failed to open database while storing policy");
                }
            } catch (Exception e) {
                LogHub.error(TAG, "Exception in storeToCoreDatabase : "
                        + e.getMessage());
            } finally {
                coredb.release();
                dbLock.unlock();
            }
        }
        return rVal;
    }

    /**
     * Same upsert as storeToCoreDatabase, but appId is added only when inserting, since savePolicy
     * builds values without it; the put changes the caller's ContentValues, so later files in the
     * loop also update appId.
     */
    private boolean storeParamsInCoreDb(String appid, String category,
            ContentValues values) {
        boolean rVal = false;
        ArrayList<DatabaseFile> dbFiles = TableRegistry.getTypesForTable("tb_custompolicy");
        for (DatabaseFile dbFile : dbFiles) {
            DatabaseWrapper coredb = this.getDatabase(dbFile);
            dbLock.lock();
            try {
                if (coredb.prepare(context, true)) {
                    long result = coredb.update("tb_custompolicy", values,
                            "appId = ? AND category = ?",
                            new String[]{appid, category});
                    if (result <= 0) {
                        values.put("appId", appid);
                        result = coredb.insert("tb_custompolicy", values);
                    }

                    if (result > 0) {
                        rVal = true;
                    }
                } else {
                    LogHub.error(TAG, "Failed to open core database while storing policy");
                }
            } catch (Exception e) {
                LogHub.error(TAG, "Exception in storeParamsInCoreDb : "
                        + e.getMessage());
            } finally {
                coredb.release();
                dbLock.unlock();
            }
        }
        return rVal;
    }


    public DatabaseWrapper getDatabase(DatabaseFile dbFile) {
    return DatabaseFactory.getInstance().getHandle(dbFile);
    }

    public PolicyRecord getCustomPolicy(String appid, String category) {
        PolicyRecord record = null;
    // Reads only the primary file and uses only the first matching row; null comes back when no
    // row matches or the database cannot be opened.
    DatabaseWrapper coredb = this.getDatabase(TableRegistry.getPrimaryType("tb_custompolicy"));

        Cursor cing = null;
        try {

            if (coredb.prepare(context, true)) {
                cing = coredb
            .rawQuery(
                "SELECT config, ttl, etag, respAdditionalInfo FROM tb_custompolicy WHERE appid = ? AND category = ?",
                new String[]{appid, category});

                if (cing.moveToFirst()) {
                    record = new PolicyRecord();
                    String policy = cing.getString(0);
                    LogHub.info(TAG, String.format(
                            "For appid=%s and category=%s custom policy is %s", appid, category,
                            policy));
                    record.setBody(policy);

                    String ttl = cing.getString(1);
                    // The ttl column holds an absolute expiry time compared with the current Unix
                    // time, and the row counts as expired once now reaches it. A null or
                    // non-numeric ttl makes Long.valueOf throw, the catch logs it, and the record
                    // returns with its body but no etag or headers.
                    long msecondsTTL = DeviceUtils2.getUnixTime();

                    if (msecondsTTL >= Long.valueOf(ttl)) {
                        LogHub.error(TAG,
                                String.format("Custom Policy for app %s has expired", appid));
                        record.setExpired(true);
                    }
                    record.setEtag(cing.getString(2));
                    record.setHeaders(cing.getString(3));
                }
            } else {
                LogHub.error(TAG, "Failed to open database while getting custom policy");
            }
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in get : " + e.getMessage());
        } finally {
            if (cing != null && !cing.isClosed()) {
                cing.close();
            }
            coredb.release();
        }
        return record;
    }

    /**
     * Returns an empty list, never null, when the table is empty, the database cannot be opened or
     * the query throws; a throw partway keeps the pairs already added.
     */
    public ArrayList<Pair<String, String>> getAppIdCategoryPairs() {
        final ArrayList<Pair<String, String>> arrayList = new ArrayList<>();

    DatabaseWrapper coredb = this.getDatabase(TableRegistry.getPrimaryType("tb_custompolicy"));

        Cursor cing = null;
        try {

            if (coredb.prepare(context, true)) {
                cing = coredb
            .rawQuery(
                "SELECT appid,category FROM tb_custompolicy",
                null);

                if (cing.moveToFirst()) {
                    do {
                        String app = cing.getString(0);
                        String category = cing.getString(1);
                        LogHub.info(TAG, "Adding appId" + app);
                        arrayList.add(Pair.create(app, category));
                    } while (cing.moveToNext());
                }
            } else {
                LogHub.error(TAG, "Failed to open database while storing policy");
            }

        } catch (Exception e) {
            LogHub.error(TAG, "Exception in Store : " + e.getMessage());
        } finally {
            if (cing != null && !cing.isClosed()) {
                cing.close();
            }
            coredb.release();
        }
        return arrayList;
    }

    public boolean savePolicy(String appid, CustomPolicyRequest request, String policy) {
        if (request == null) {
            LogHub.error(TAG, "Invalid policyRequest");
            return false;
        }
        String headers = "";
        // When keep-old-policy is set and the stored body is not empty, the stored body and
        // headers replace the given policy, so only params, etag and ttl change.
        if (request.getPolicy() != null && request.getPolicy().isKeepOldPolicy()) {
            LogHub.info(TAG, "Keep Existing Custom Policy is true");
            PolicyRecord record = this.getCustomPolicy(appid, request
                    .getCategory());
            if (record != null && StringUtils.isNotEmpty(record.getBody())) {
                LogHub.info(TAG, "already policy exists for appid:" + appid);
                policy = record.getBody();
                headers = record.getHeaders();
            }
        }

        ContentValues values = new ContentValues();
        values.put("category", request.getCategory());
        values.put("params", request.toJson());
        values.put("config", policy);
        // The etag is cleared and ttl is set to the current time, so getCustomPolicy marks this
        // row expired from the moment it is saved.
        values.put("etag", "");
        values.put("respAdditionalInfo", headers);
        values.put("ttl", String.valueOf(DeviceUtils2.getUnixTime()));

        return this.storeParamsInCoreDb(appid, request.getCategory(), values);
    }

    /**
     * ttl is stored as given and must be a numeric absolute time for getCustomPolicy to parse; a
     * null etag or null headers are stored as empty strings.
     */
    public boolean storeCustomPolicy(String appid, String category, String policy, String ttl, String etag, String respAdditionalInfo) {

        ContentValues values = new ContentValues();
        values.put("appId", appid);
        values.put("category", category);
        values.put("config", policy);
        values.put("ttl", ttl);
        values.put("etag", etag != null ? etag : "");
        values.put("respAdditionalInfo", respAdditionalInfo != null ? respAdditionalInfo : "");

    return this.storeToCoreDatabase(appid, category,values);
    }

    /**
     * Public factory that getParams uses to make the request it fills from JSON.
     */
    public CustomPolicyRequest newPolicyRequest() {
        return new CustomPolicyRequest();
    }

    /**
     * Rebuilds the request saved by savePolicy from its JSON params column; null when no row
     * matches, the JSON fails to load, or the database cannot be opened.
     */
    public CustomPolicyRequest getParams(String appid, String category) {
        CustomPolicyRequest request = null;
    DatabaseWrapper coredb = this.getDatabase(TableRegistry.getPrimaryType("tb_custompolicy"));
        Cursor cing = null;
        try {
            if (coredb.prepare(context, true)) {
                cing = coredb
            .rawQuery(
                "SELECT params FROM tb_custompolicy WHERE appid = ? AND category = ?",
                new String[]{appid, category});
                if (cing.moveToFirst()) {
                    String params = cing.getString(0);
                    request = this.newPolicyRequest();
                    if (!request.loadFromJson(params)) {
                        request = null;
                    }
                }
            } else {
                LogHub.error(TAG, "Failed to open database while getParams");
            }
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in getParams : " + e.getMessage());
        } finally {
            if (cing != null && !cing.isClosed()) {
                cing.close();
            }
            coredb.release();
        }
        return request;
    }
}
