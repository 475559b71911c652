/*
 * Stores each app's policy in the "tb_policy" table, keyed by appId, and keeps a KeyedListCache
 * entry per app. The cached entry is the list [config, lastRetrievalTime, etag]. Writes go to
 * every database that TableRegistry lists for the table, one after another, under a single static
 * lock. Reads use only the primary database, and get checks the cache before querying. get also
 * turns the stored row into a PolicyResult, replaces an expiry below 10 with the default one, and
 * marks the result expired. storePolicy clears the cache entry, while storePolicyConfig refills
 * it.
 */
package com.zenrivio.csp.internal.base.policy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.DatabaseFactory;
import com.zenrivio.csp.internal.base.database.DatabaseFile;
import com.zenrivio.csp.internal.base.database.DatabaseWrapper;
import com.zenrivio.csp.internal.base.database.KeyedListCache;
import com.zenrivio.csp.internal.base.database.TableRegistry;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PolicyStore
{
    private Context context;
    private KeyedListCache cache;
    private static final String TAG = "h";
    /**
     * The lock is static and fair, so all instances take turns in arrival order. Only the two
     * write loops take it; get, getAllAppIds and getParams read without it.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    public PolicyStore(Context context)
    {
        this.context = context;
        this.cache = KeyedListCache.getInstance();
    }

    /**
     * The insert uses cv as given, so cv must already hold appId; storePolicyConfig puts it there.
     * A database that fails to open or throws is logged and skipped, and the loop goes on to the
     * next one.
     */
    private boolean storeToCoreDatabase(String  appId, ContentValues cv) {
        //Iterate all databases holding the policy table, updating the app's row or inserting it when no row was updated.
        //The store counts as successful if any database reports an affected row.

        boolean res = false;
        ArrayList<DatabaseFile> types = TableRegistry.getTypesForTable("tb_policy");
        for (DatabaseFile type : types)
        {
        	DatabaseWrapper helper = openDatabase(type);
        	// The lock is taken after the handle is obtained and before prepare. The continue
        	// inside try still runs the finally block, so the handle is released and the lock
        	// freed even when prepare fails.
        	lock.lock();
        	
            try 
            {
	            if (!helper.prepare(context, true)) 
	            {
	                LogHub.error(TAG, "Failed to open database while storing policy");
	                continue;
	            }
	
	            long count = helper.update("tb_policy", cv, "appId = ?", new String[] { appId });
	
	            // An update count of zero or less means no row matched appId, so the same values
	            // are inserted as a new row.
	            if (count <= 0)
	                count = helper.insert("tb_policy", cv);
	
	            if (count > 0)
	                res = true;
            }
            catch (Exception e)
            {
                    LogHub.error(TAG, "Exception in storeToCoreDatabase : " + e.getMessage());
            } 
            finally 
            {
                helper.release();
                lock.unlock();
            }
        }
        return res;
    }
    
    /**
     * Works like storeToCoreDatabase, but appId is added to cv only when a new row has to be
     * inserted. cv is the same object on every pass of the loop. After one insert, later databases
     * also get appId in their update, with the same value.
     */
    private boolean storeParamsInCoreDb(String appId, ContentValues cv)
    {
        boolean res = false;
        ArrayList<DatabaseFile> types = TableRegistry.getTypesForTable("tb_policy");
        for (DatabaseFile type : types)
        {
	    	DatabaseWrapper helper = openDatabase(type);
	    	lock.lock();
            try 
            {
	            if (!helper.prepare(context, true)) 
	            {
	                LogHub.error(TAG, "Failed to open core database while storing policy");
	                continue;
	            }
	            long count = helper.update("tb_policy", cv, "appId = ?", new String[] { appId });
	            if (count <= 0){
	            	// Add appid too if existing policy parameters don't exist and we want to set them.
	            	cv.put("appId", appId);
	            	count = helper.insert("tb_policy", cv);
	            }
	            if (count > 0)
	            	res = true;
            }
            catch (Exception e)
            {
                    LogHub.error(TAG, "Exception in storeParamsInCoreDb : " + e.getMessage());
            } 
            finally 
            {
                helper.release();
                lock.unlock();
            }
        }
        return res;
    }

    /** Returns a handle to the given database.*/
    public DatabaseWrapper openDatabase(DatabaseFile type)
    {
        return DatabaseFactory.getInstance().getHandle(type);
    }

    /**
     * The cache is checked first, and the database is read only on a miss. Only a row read from
     * the database is written back to the cache. Returns null when there is no row, when the
     * database cannot be opened, or when config does not parse.
     */
    public PolicyResult get(String appId)
    {
        PolicyResult result = null;
        PolicyManager policy = null;
        boolean isDBHit = false;

        DatabaseWrapper helper = openDatabase(TableRegistry.getPrimaryType("tb_policy"));

        /* Check the cache for policy to avoid reading from DB */
        ArrayList<String> cObj = cache.get("tb_policy", appId);
        // An empty cached list counts as a miss, just like a missing entry.
        if (cObj == null || cObj.size() == 0) {
            try {
                /* Policy not available in cache, so read from DB */
                if (!helper.prepare(context, true)){
                    LogHub.error(TAG, "Failed to open database for retrieving policy");
                    return null;
                }
                cObj = helper.queryStrings(
                        "SELECT config, lastRetrievalTime, etag FROM tb_policy WHERE appid = ?",
                        new String[] { appId }
                );

                isDBHit = true;
            }
            catch (Exception e) {
                LogHub.error(TAG, "Exception in get : " + e.getMessage());
            }
            finally {
                helper.release();
            }
        }

        // The query selects three columns. A result of any other size, including none, leaves
        // result null.
        if (cObj != null && cObj.size() == 3) {
            /* Add policy to cache as we have read it from DB */
            if (isDBHit)
                cache.put("tb_policy", appId, cObj);

            /* Prepare policy to be returned to caller */
            String config = cObj.get(0);
            policy = createPolicyConfig();
            if (!policy.loadFromString(config)) {
                LogHub.error(TAG, String.format("Policy in database for app %s could not be loaded", appId));
                return null;
            }
			String lastRetrievalTime = cObj.get(1);
            long currentEpochTime = DeviceUtils2.getUnixTime();
            LogHub.info(TAG,"Current Time is : "+ currentEpochTime + " and lastRetrieval Time is :"+ lastRetrievalTime);
            result = createPolicy(appId,policy.getRawJson(),policy,lastRetrievalTime);
            result.setETag(cObj.get(2));

			// Check if system policy has correct value (e.g not 0), then policy has correct settings
			boolean goodToGo = policy.getSettings().getExpiry() < 10 ? false : true;
			// An expiry below 10 counts as unset. If the policy matches the catalog's default
			// policy it is kept as it is. Otherwise its expiry is replaced by the default policy's
			// expiry for this appId, so a stored expiry of 0 takes the default value.
			if (!goodToGo) {
				String errMsg = "";
				// Check default policy to find out correct default settings.
				goodToGo = createDefaultPolicy().isDefaultPolicy(policy);                                
				if (!goodToGo ) {
					// Fill the expiry in downloaded policy from default policy
					int intervalFromSystemPolicy = createDefaultPolicy().getDefaultPolicy(appId).getSettings().getExpiry();
					policy.getSettings().setExpiry(intervalFromSystemPolicy);
					errMsg =  "Filling default policy expiry,as it is zero for appid=" + appId;
					LogHub.info(TAG, errMsg);
				}                
			}
			// Mark the policy as expired once its expiry period has passed since the last retrieval.
			long retryExpiredTime = policy.getSettings().getExpiry();
			// Example: lastRetrievalTime "1000", expiry 3600 and current time 4600 give 4600 >=
			// 4600, so the result is marked expired. A stored lastRetrievalTime of "0" is marked
			// expired as soon as the current time reaches the expiry value.
			if(currentEpochTime >= (Long.valueOf(lastRetrievalTime) + retryExpiredTime )) {
				result.setExpired(true); //setting expired flag only
				LogHub.error(TAG, String.format("Policy for app %s has expired", appId));				
			}

        }
        return result;
    }

    public PolicyResult createPolicy(String appId ,JSONObject rawPolicyBody,PolicyManager policyManager,String lastRetrievalTime){
        return new PolicyResult(appId,rawPolicyBody, policyManager, lastRetrievalTime);
    }

    /**
     * Reads every appid in the primary database's tb_policy. Returns an empty list if the database
     * cannot be opened or the query throws.
     */
    public ArrayList<String> getAllAppIds()
    {
        Cursor c = null;
        ArrayList<String> appIds = new ArrayList<String>();

        DatabaseWrapper helper = openDatabase(TableRegistry.getPrimaryType("tb_policy"));
        try 
        {
            if (!helper.prepare(context, true)) 
            {
                LogHub.error(TAG, "Failed to open database while storing policy");
                return appIds;
            }

            c = helper.rawQuery("SELECT appid FROM tb_policy", null);
            if (c.moveToFirst()) {
                do {
                    String temp = c.getString(0);
                    appIds.add(temp);
                } while (c.moveToNext());
            }
        }
        catch (Exception ex)
        {
            LogHub.error(TAG, "Exception in Store : " + ex.getMessage());
        }
        finally
        {
            if (c != null && !c.isClosed())
                c.close();

            helper.release();
        }

        return appIds;
    }

    /**
     * Rejects a null or empty appId or policy, and a null params. The etag is always reset to an
     * empty string. On success the cache entry is removed, so the next get reloads config, time
     * and etag from the database.
     */
    public boolean storePolicy(String appId, PolicyData params, String newPolicy)
    {
        if (appId == null || appId.isEmpty() ||newPolicy == null || newPolicy.isEmpty()
                || params == null)
        {
            LogHub.error(TAG, "AppID or policy passed to policy store is empty");
            return false;
        }

        String currentEpoch = String.valueOf(DeviceUtils2.getUnixTime());
        String currentPolicyBody = newPolicy;
        String currentLastRetrievalTime = currentEpoch;

        if (params.isKeepOldPolicy()) {
            LogHub.info(TAG,"Keep Existing Policy is true");
            // get may serve this from the cache. It returns null when no usable stored policy
            // exists, and the new policy is then written.
            PolicyResult presult = get(appId);
            if (presult != null && presult.getPolicyJson() != null ) {
                LogHub.info(TAG,"already policy exists for appid:" + appId);
                currentPolicyBody = presult.getPolicyJson();
                // The old body is kept, and its retrieval time is set to "0". The next get then
                // flags it expired once the current time reaches the expiry, which makes a fresh
                // download due.
                currentLastRetrievalTime = "0";
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("params", params.toJson());
        cv.put("config",currentPolicyBody);
        cv.put("etag","");
        cv.put("lastRetrievalTime", currentLastRetrievalTime);
        // On an update the params, config, etag and retrieval time of the existing row are all
        // replaced.
        boolean res = storeParamsInCoreDb(appId, cv);
        if (res) {
            //Policy written to core db successfully. Drop the cached entry so the next read comes from the database.
            cache.remove("tb_policy", appId);
        }
        else {
            //Policy could not be written to any database
            return false;
        }
        return true;
    }

    /**
     * Only appId is checked; config and lastRetrievalTime are written as given. An update leaves
     * the params column unchanged. A null etag is stored as "" in the database, but as null in the
     * cache.
     */
    public boolean storePolicyConfig(String appId,String config , String lastRetrievalTime , String etag)
    {
        if (appId == null || appId.isEmpty() )
        {
            LogHub.error(TAG, "AppID passed to policy store is empty");
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("appId", appId);
        cv.put("config",config);
        cv.put("lastRetrievalTime", lastRetrievalTime);
        cv.put("etag",etag == null?"":etag);

        boolean res = storeToCoreDatabase(appId, cv);
        if (res) {
            //Put the stored config into the cache.
            ArrayList<String> policy = new ArrayList<String>();
            policy.add(config);
            policy.add(lastRetrievalTime);
            policy.add(etag);

            cache.put("tb_policy",appId,policy);
        }
        else {
            //Policy could not be written to any database
            return false;
        }

        return true;
    }
    /**
     * A public factory method, so a subclass can override it to supply its own PolicyManager.
     */
    public PolicyManager createPolicyConfig(){
        return new PolicyManager();
    }
    
    /**
     * Reads the params column from the primary database only, and never uses the cache. Returns
     * null for an empty appId, a database that cannot be opened, no matching row, a params string
     * that does not load, or an exception.
     */
    public PolicyData getParams(String appId)
    {
        PolicyData params = null;
        if (appId == null || appId.isEmpty())
        {
            LogHub.error(TAG, "AppID or policy passed to policy store is empty");
            return null;
        }

        Cursor pcur = null;
        DatabaseWrapper helper = openDatabase(TableRegistry.getPrimaryType("tb_policy"));
        try 
        {
            if (!helper.prepare(context, true)) 
            {
                LogHub.error(TAG, "Failed to open database while storing policy");
                return null;
            }

            pcur = helper.rawQuery("SELECT params FROM tb_policy WHERE appid = ?", new String[] { appId });

            if (pcur.moveToFirst()) {
                String result = pcur.getString(0);
                LogHub.info(TAG, String.format("For appid=%s params=%s",appId, result));
                params = createParams();
                // When load reports failure, any partly loaded object is dropped and the caller
                // gets null.
                if (!params.load(result)){
                    params = null;
                }
            }
        }
        catch (Exception ex)
        {
            LogHub.error(TAG, "Exception in Store : " + ex.getMessage());
        }
        finally
        {
            if (pcur != null && !pcur.isClosed())
                pcur.close();

            helper.release();
        }

        return params;
    }

    public PolicyData createParams(){

        return new PolicyData();
    }

    /**
     * A new PolicyCatalog is made on each call. get calls this up to twice while it repairs a
     * single expiry.
     */
    public PolicyCatalog createDefaultPolicy(){
        return new PolicyCatalog();
    }
}
