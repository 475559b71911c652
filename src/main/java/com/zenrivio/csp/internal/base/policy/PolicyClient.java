/*
 * Fetches, caches and serves policy JSON for each app id. getPolicyWithStrategy is the main entry
 * point and runs under a static fair lock: cache-only modes read PolicyStore, and the other modes
 * go through getPolicy, which asks the servers from getServerList and sends the cached ETag as
 * If-None-Match. Each fetched or 304-refreshed policy is written back by storePolicy, which can
 * also post refresh events. When a fetch fails with HTTP 404 recorded in lastResult, fallBackToMdc
 * loads the "MDC" policy and stores it under the requesting id. fetchPolicyJson and
 * getSerializedPolicy wrap that entry point.
 */
package com.zenrivio.csp.internal.base.policy;

import android.content.Context;

import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.error.ErrorBuilder;
import com.zenrivio.csp.internal.base.error.ErrorDetail;
import com.zenrivio.csp.internal.base.events.EventStore;
import com.zenrivio.csp.internal.base.events.StagedEventStore;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.event2.EventPacket;
import com.zenrivio.csp.internal.base.event2.EventDispatcher;
import com.zenrivio.csp.internal.base.event2.EventHeader;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.http.HttpHeaders;
import com.zenrivio.csp.internal.base.http.HttpResponse;
import com.zenrivio.csp.internal.base.discovery.AppStateStore;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.common.CacheMode;
import com.zenrivio.csp.internal.common.Result;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyClient extends BaseModel {
    /**
     * Static and fair, so it is shared by every PolicyClient instance and blocked callers of
     * getPolicyWithStrategy acquire it in arrival order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private Context context;
    /**
     * When true, storePolicy posts two "policyrefresh" events after each write to the store.
     */
    private boolean refreshOnStore;
    /**
     * Read only by shouldSendStale: when true, an expired policy that the catalog reports as the
     * default policy is withheld; when false, any expired policy may be returned.
     */
    private boolean allowStale;
    /**
     * Error of the latest failed REST call or invalid-input check; getPolicyWithStrategy clears it
     * before each server attempt and fallBackToMdc reads its HTTP status.
     */
    private ErrorResult lastResult;

    public PolicyClient(Context context, boolean refreshOnStore) {
        // Defaults allowStale to true.
        this(context, refreshOnStore, true);
    }

    public PolicyClient(Context context, boolean refreshOnStore, boolean allowStale) {
        this.context = context;
        this.refreshOnStore = refreshOnStore;
        this.allowStale = allowStale;
        name = "policy";
    }

    /**
     * Returns the first non-null result from the discovered servers, tried in list order, or null
     * when no server is found or every server fails.
     */
    private PolicyResult fetchFromServers(String appId, PolicyResult cache) {
        PolicyResult policy = null;
        ArrayList<String> serverUrls = getServerList(appId);
        if (serverUrls == null || serverUrls.size() == 0) {
            LogHub.error("CspPolicyClientV2", "unable to get policy servers");
            return null;
        }

        // Request parameters come from the stored params for this app; a missing entry starts from
        // an empty PolicyData.
        PolicyStore store = new PolicyStore(context);
        PolicyData data = store.getParams(appId);
        if (data == null) {
            LogHub.debug("CspPolicyClientV2", String.format("unable to get policy params for appid %s ", appId));
            data = new PolicyData();
        }
        String deviceType = data.getDeviceType();
        String os = data.getDeviceOs();
        String location = data.getLocation();
        // Blank device type, OS or location are filled from DeviceUtils2 on this local object
        // only; nothing here writes them back to the store.
        if (deviceType == null || deviceType.isEmpty()) {
            deviceType = DeviceUtils2.getDeviceType(context);
            data.setDeviceType(deviceType);
        }
        if (os == null || os.isEmpty()) {
            os = DeviceUtils2.getPlatform();
            data.setDeviceOs(os);
        }
        if (location == null || location.isEmpty()) {
            location = DeviceUtils2.getLocation(context);
            data.setLocation(location);
        }
        data.setAppId(appId);
        for (String serverUrl : serverUrls) {
            // Skips entries that are null, empty, or the literal text "null" in any case.
            if ((serverUrl == null) || (serverUrl.isEmpty()) || (serverUrl.compareToIgnoreCase("null") == 0))
                continue;
            policy = fetchFromServer(serverUrl, data, cache);
            if (policy != null) {
                LogHub.debug("CspPolicyClientV2", "got policy for appid %s" + appId);
                break;
            }
        }
        return policy;
    }

    /**
     * Posts the request JSON to serverUrl + "Policy/GetConfig" and returns the new or revalidated
     * policy after storing it, or null on any failure.
     */
    private PolicyResult fetchFromServer(String serverUrl, PolicyData data, PolicyResult cache) {
        PolicyResult result = null;
        CspHttpClient client = new CspHttpClient(context, data.getAppId(), ServerName.SERVER_POLICY.toString());
        client.setParent(this);

        try {
            String uri = serverUrl + "Policy/GetConfig";
            String params = data.toJson();
            // With no cache or no stored ETag, an empty If-None-Match header is still sent.
            String etag = "";

            if (cache != null)
                etag = cache.getETag();

            if (etag == null) {
                etag = "";
            }
            client.addHeader("If-None-Match", etag);
            HttpResponse response = client.post(uri, params, "application/json", "YOUR_CORE_APP_ID");
            int responseCode = response.getResponseCode();
            // 304 means the cached copy is still current: its time is reset to the current Unix
            // time and it is stored again. With no cache, a 304 yields null.
            if (responseCode == 304) {
                if (cache != null) {
                    cache.setTime(String.valueOf(DeviceUtils2.getUnixTime()));
                    result = cache;
                }
            }
            else {
                String jsonRawPolicy = response.getBody();
                // Only an empty body is rejected here; a null body goes on to loadFromString.
                if (jsonRawPolicy != null && jsonRawPolicy.isEmpty()) {
                    LogHub.error("CspPolicyClientV2", "Failed to retrieve HTTP body for policy file request");
                    return result;
                }
                PolicyManager manager = new PolicyManager();
                if (!manager.loadFromString(jsonRawPolicy)) {
                    LogHub.error("CspPolicyClientV2", "Failed to deserialize the received policy from server");
                    return null;
                }
                // The result keeps the raw JSON, the parsed manager, the current Unix time and the
                // ETag from the response headers, which the next request sends back.
                result = new PolicyResult(data.getAppId(), new JSONObject(jsonRawPolicy), manager, String.valueOf(DeviceUtils2.getUnixTime()));
                result.setETag(HttpHeaders.getEtag(response.getHeaders()));
            }
            // Both the 304 and the full-body paths are persisted, so the store's timestamp also
            // advances on a 304.
            if (result != null) {
                storePolicy(data.getAppId(), result);
                return result;
            }
        }
        catch (ErrorDetail e) {
            if (e != null) {
                LogHub.error("CspPolicyClientV2", String.format("REST call failed, %s", e.getMessage()));
                // The error result built from the client response is what fallBackToMdc later
                // checks for a 404 status.
                lastResult = ErrorBuilder.buildErrorResult(client.getResponse(), data.getAppId(), ServerName.SERVER_POLICY.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an unexpired cached policy without any network call. Otherwise it fetches, passing
     * the cache for its ETag, and falls back to the expired cache if the fetch fails. Callers must
     * check isExpired on the result. An empty app id gives null.
     */
    private PolicyResult getPolicy(String appId) {
        PolicyResult policy = null;
        PolicyResult cache = null;

        if (appId.isEmpty())
            return policy;

        cache = getCachedPolicy(appId);

        if (cache != null && !cache.isExpired()) {
            LogHub.debug("CspPolicyClientV2", "Returning non-expired policy from cache");
            return cache;
        }

        policy = fetchFromServers(appId, cache);
        if (policy != null) {
            LogHub.debug("CspPolicyClientV2", "Returning fresh policy from server");
            return policy;
        } else if (cache != null) {
            LogHub.debug("CspPolicyClientV2", "Returning expired policy from cache, as fetching from server failed, based on allowStale property, caller of this method should handle");
            return cache;
        }
        return policy;
    }

    /**
     * Saves JSON, time and ETag to PolicyStore. A null JSON, empty time or empty app id aborts
     * without storing or posting events.
     */
    private void storePolicy(String appId, PolicyResult policy) {
        LogHub.debug("CspPolicyClientV2", "storing policy for appid " + appId);
        if (appId.isEmpty() || policy.getPolicyJson() == null || policy.getTime().isEmpty()) {
            LogHub.error("CspPolicyClientV2", String.format("invalid input passed for appid=%s time=%s", appId, policy.getTime()));
            return;
        }
        String json = policy.getPolicyJson();
        PolicyStore store = new PolicyStore(context);
        store.storePolicyConfig(appId, json, policy.getTime(), policy.getETag());
        // Posts two events with id "policyrefresh" and source "v1": first category "core" with the
        // app id in the header and the policy JSON as data, then category "internal" with an empty
        // header app id and the app id as data.
        if (this.refreshOnStore) {
            LogHub.debug("CspPolicyClientV2", "posting policy referesh for appid" + appId);
            EventPacket packet = new EventPacket();
            packet.setData(json);

            EventHeader header = new EventHeader();
            header.setEventAppId(appId);
            header.setCategory("core");
            header.setEventId("policyrefresh");
            packet.setHeader(header);
            packet.setSourceName("v1");
            EventDispatcher.getInstance(context).post(packet);
            LogHub.debug("CspPolicyClientV2", "internal policy referesh for appid " + appId);

            packet = new EventPacket();
            packet.setData(appId);
            header = new EventHeader();
            header.setEventAppId("");
            header.setCategory("internal");
            header.setEventId("policyrefresh");
            packet.setHeader(header);
            packet.setSourceName("v1");
            EventDispatcher.getInstance(context).post(packet);
        }
    }

    /**
     * Returns false only when allowStale is set and the policy equals the catalog default; in
     * every other case a stale policy may be sent.
     */
    private boolean shouldSendStale(String appId, PolicyResult currentResult) {
        if (allowStale && new PolicyCatalog().isDefaultPolicy(currentResult.getPolicy())) {
            LogHub.error("CspPolicyClientV2", "Default policy was set in DB, so don't send stale");
            return false;
        } else
            return true;
    }

    /**
     * Thin wrapper over PolicyStore.get that logs the outcome; it returns null when nothing is
     * stored for the id.
     */
    private PolicyResult getCachedPolicy(String appId) {
        PolicyStore store = new PolicyStore(this.context);
        PolicyResult cache = store.get(appId);
        if (cache == null) {
            LogHub.error("CspPolicyClientV2", "unable to get policy data from cache " + appId);
            return cache;
        }
        LogHub.debug("CspPolicyClientV2", String.format("Got policy from cache time=%s", cache.getTime()));
        return cache;
    }

    /**
     * Tries the "MDC" policy for the id only when the catalog allows fallback, the id is not "MDC"
     * (any case), and the last error's HTTPSTATUSCODE extra is "404". For example, a 404 for app X
     * leads to getPolicy("MDC"), and that result is stored under X.
     */
    private PolicyResult fallBackToMdc(String appId) {
        PolicyResult policy = null;
        String httpRetVal;

        if (new PolicyCatalog().canFallBackToMdc(appId) && (appId.compareToIgnoreCase("MDC") != 0)) {

            httpRetVal = null;

            if (lastResult != null) {
                httpRetVal = lastResult.getExtra("HTTPSTATUSCODE");
            }

            if (httpRetVal == null || !httpRetVal.equalsIgnoreCase("404")) {
                return policy;
            }
            LogHub.error("CspPolicyClientV2", String.format("unable to get policy from cache/web for appid %s . so trying mdc now", appId));
            // getPolicy can itself make REST calls and overwrite lastResult.
            policy = getPolicy("MDC");
            if (policy != null) {
                LogHub.debug("CspPolicyClientV2", "storing mdc policy for appId :" + appId);
                // The MDC ETag is cleared before storing under appId, so the next fetch for appId
                // sends an empty If-None-Match instead of MDC's tag.
                policy.setETag("");
                storePolicy(appId, policy);
            }
        } else {
            LogHub.debug("CspPolicyClientV2", "AppId " + appId + " should not fall back to mdc.");
        }

        return policy;
    }

    /**
     * Core apps look up the policy service under the core id. Other apps first look up the
     * orchestration service under their own id. If that returns null, the discovery error decides
     * the retry: SD_FAILED retries orchestration under the core id, and SERVICE_NOT_PRESENT
     * retries the plain policy service under the core id.
     */
    private ArrayList<String> getServerList(String appId) {

        ServiceDiscovery serverDiscovery = new ServiceDiscovery(context);
        serverDiscovery.setParent(this);
        ArrayList<String> servers = null;
        String orchServerName = ServerName.SERVER_POLICY.toString();
        PolicyCatalog policyCatalog = new PolicyCatalog();
        if (!policyCatalog.isCoreApp(appId)) {
            orchServerName = ServerName.SERVER_POLICY_ORCHESTRATION.toString();
            servers = serverDiscovery.getServiceUrls(appId,"get",orchServerName);
            //Handling server discovery error
            if (servers == null) {
                ErrorResult errorResult = serverDiscovery.getResult();
                if(errorResult != null){
                    String configId = "YOUR_CORE_APP_ID";//core app id
                    if(errorResult.getExtra("SD_FAILED") != null){
                        LogHub.debug("CspPolicyClientV2","SD failed for point product appid " + appId+"Trying fetching policy orchestration URL from CSP SD response.");
                        appId = configId;
                        orchServerName = ServerName.SERVER_POLICY_ORCHESTRATION.toString();
                    }else if(errorResult.getExtra("SERVICE_NOT_PRESENT") != null){
                        LogHub.debug("CspPolicyClientV2","policy orchestration service not configured for point product appid :" + appId);
                        appId = configId;
                        orchServerName= ServerName.SERVER_POLICY.toString();
                    }
                }
            }
        } else {
            appId = "YOUR_CORE_APP_ID";
        }
        // Runs in every branch, so a non-core app whose first lookup succeeded is looked up again
        // with the same arguments. With no matching error extra, the retry uses the original id
        // and the orchestration service.
        servers = serverDiscovery.getServiceUrls(appId,"get",orchServerName);
        return servers;
    }

    /**
     * Value stays false unless the params were overwritten and ask to keep the old policy. Success
     * is true for unchanged params, follows storePolicy otherwise, and is false for an invalid id
     * or null params.
     */
    public Result<Boolean> savePolicyParams(String appId, PolicyData newParams) {

        Result<Boolean> result = new Result<Boolean>();
        result.setValue(false);

       //Validating AppId
        if(!CspSetup.isValidName(appId)){
            LogHub.error("CspPolicyClientV2", "appid is invalid");
            return result;
        }

        if (newParams == null) {
            LogHub.error("CspPolicyClientV2", "CspPolicyRequest is null");
            return result;
        }

        PolicyStore store = new PolicyStore(this.context);
        PolicyData oldParams = store.getParams(appId);

        // Identical params return early, so the stored policy is left untouched and no default
        // policy is written.
        if (oldParams != null) {
            boolean isEqual = oldParams.isSameAs(newParams);
            if (isEqual) {
                LogHub.debug("CspPolicyClientV2", "stored policy params same as passed one " + newParams.toJson());
                result.setSuccess(true);
                return result;
            } else {
                LogHub.debug("CspPolicyClientV2", "stored vs passed are different stored:" + oldParams.toJson() + "  | passed: " + newParams.toJson());
            }
        }

        // Store the default policy with its update time reset to zero
        PolicyCatalog catalog = new PolicyCatalog();
        PolicyManager policy = catalog.getDefaultPolicy(appId);

        // The default policy saved with the new params carries expiry 0.
        policy.getSettings().setExpiry(0);
        PolicyStore pStore = new PolicyStore(this.context);
        boolean isOverWrite = pStore.storePolicy(appId, newParams, policy.toJsonString());

        // Value becomes true only if the store reports an overwrite and the new params set
        // keepOldPolicy.
        if( isOverWrite && newParams.isKeepOldPolicy()){
            result.setValue(true);
        }

        result.setSuccess(isOverWrite);
        return result;
    }

    /**
     * Builds a result from the catalog's default policy, not from PolicyStore, stamped with the
     * current Unix time. It returns null when the catalog has no default for the id.
     */
    public PolicyResult loadCachedPolicy(String appId){
        PolicyCatalog catalog = new PolicyCatalog();
        PolicyManager pm = catalog.getDefaultPolicy(appId);
        PolicyResult policyRes = null;
        if (pm != null) {
            policyRes = new PolicyResult(appId,pm.toJson(), pm,
                                        String.valueOf(DeviceUtils2.getUnixTime()));
        }
        return policyRes;
    }


    /**
     * An invalid id records INVALID_INPUT in lastResult and returns null before the lock is taken.
     * Cache modes never touch the network. The other modes fetch, try MDC fallback, then prefer
     * stale data. Only cacheServerThenDefault ends with the default policy.
     */
    public PolicyResult getPolicyWithStrategy(String appId, CacheMode mode) {
        if (!CspSetup.isValidName(appId)) {
            LogHub.error("CspPolicyClientV2", "appid is invalid");
            if (lastResult == null) {
                lastResult = new ErrorResult();
            }
            lastResult.setStatus(ErrorCode.INVALID_INPUT);
            lastResult.setMessage("appId is invalid");
            return null;
        }

        PolicyResult psrResult;
        lock.lock();
        try {
            // Cache-only path: a fresh entry is returned, and an expired one is returned when
            // shouldSendStale allows it. Otherwise cacheThenDefault builds the default and cache
            // gives null.
            if (mode == CacheMode.cache || mode == CacheMode.cacheThenDefault) {
                LogHub.debug("CspPolicyClientV2", "Loading policy from cache for appId: " + appId);
                psrResult = getCachedPolicy(appId);
                if (psrResult != null){
                    if(!psrResult.isExpired()){
                        LogHub.debug("CspPolicyClientV2", "Policy fetch from cache successful. Returning non-stale policy.");
                        return psrResult;
                    }else if(shouldSendStale(appId,psrResult)){
                        LogHub.debug("CspPolicyClientV2", "Policy fetch from cache successful. Returning stale policy.");
                        return psrResult;
                    }
                }
                if (mode == CacheMode.cacheThenDefault) {
                    LogHub.debug("CspPolicyClientV2", "filling default policy for appid " + appId + " as cacheThenDefault");
                    return loadCachedPolicy(appId);
                }
                LogHub.debug("CspPolicyClientV2", "Unable to get policy from cache, returning null.");
                return null;
            }

            // Cleared so that fallBackToMdc only reacts to a 404 from this attempt, not from an
            // earlier call.
            lastResult = null;
            psrResult = getPolicy(appId);
            if(psrResult!= null){
                if(!psrResult.isExpired()) {
                    return psrResult;
                }
            }

            //MDC fallback strategy
            PolicyResult mdcResult = fallBackToMdc(appId);
            if(mdcResult != null){
                if(!mdcResult.isExpired()){
                    return mdcResult;
                }
            }

            // When both are stale, the app's own policy is preferred over MDC's; MDC is used only
            // when the app result is null.
            psrResult = (psrResult == null)?mdcResult:psrResult;
            if(null != psrResult && shouldSendStale(appId,psrResult)){
                return psrResult;
            }

            // Other server modes fall through to return null after the lock is released.
            if (mode == CacheMode.cacheServerThenDefault) {
                LogHub.error("CspPolicyClientV2", "filling default policy for appid" + appId);
                return loadCachedPolicy(appId);
            }
        }
        finally{
            lock.unlock();
        }
        return null;
    }


   /**
    * When fromCache is false, a cache-only lookup runs first; when it is true, the cacheThenServer
    * strategy runs directly, and that strategy still consults the cache. Throws ApiException when
    * both attempts give null.
    */
   public String fetchPolicyJson(String appId, boolean fromCache) throws ApiException {
        PolicyResult policy = null;
        if(!fromCache) {
            LogHub.debug("CspPolicyClientV2", "trying only cache for appid = " + appId);
            policy = getPolicyWithStrategy(appId,  CacheMode.cache);
        }
        // either the caller is interested only in server
        // or the cache has no data for appId
        // invoke the getPolicyWithStrategy with server caching
        if (policy == null) {
            policy = getPolicyWithStrategy(appId,  CacheMode.cacheThenServer);
        }

        if (policy == null) {
            throw new ApiException("Unable to fetch Policy","Unable to fetch Policy");
        }
        return policy.getPolicyJson();
    }

    //This API return list of  appid which have values in database(policydb & eventdb) and also in memory.
    public ArrayList<String> getAppIds(){
        // Keys of a HashMap remove duplicates across the sources; the order of the returned list
        // is unspecified.
        ArrayList<String> applist = new ArrayList<String>();
        HashMap<String, String> appMap = new HashMap<String, String>();
        //adding core and orchestration appid into map
        appMap.put("YOUR_CORE_APP_ID", "YOUR_CORE_APP_ID");
        appMap.put("YOUR_ORCHESTRATION_APP_ID", "YOUR_ORCHESTRATION_APP_ID");

        EventStore eventc = new EventStore(context);
        ArrayList<String> eventApps = eventc.getUniqueApps();

        for (String appid : eventApps) {
            appMap.put(appid, appid);
        }
        eventApps.clear();

        StagedEventStore seventc = new StagedEventStore(context);
        ArrayList<String> stagedApps = seventc.getUniqueAppIds();

        for (String appid : stagedApps) {
            appMap.put(appid, appid);
        }
        stagedApps.clear();

        PolicyStore ps = new PolicyStore(context);

        for (String appid : ps.getAllAppIds()) {
            appMap.put(appid, appid);
        }
        // The empty map created here is immediately replaced by getAllStates.
        HashMap<String, String> stateAppsMap = new HashMap<String, String>();
        AppStateStore appStore = new AppStateStore(context);
        stateAppsMap = appStore.getAllStates();
        // putAll is repeated once per entry; repeated puts of the same pairs leave appMap as one
        // putAll would.
        for(int i =0;i<stateAppsMap.size();i++){
            appMap.putAll(stateAppsMap);
        }

        for (String appid : appMap.keySet()) {
            applist.add(appid);
        }
        return applist;

    }
    /**
     * Returns the app's policy applied to one PolicyManager that already holds the catalog default
     * with id and version blanked. Non-core apps also get the MDC policy applied before the app's
     * own. The result keeps the app result's time. It returns null when the app policy cannot be
     * fetched or parsed.
     */
    public PolicyResult getSerializedPolicy(String appId, CacheMode cacheOption) {
        PolicyResult result = null;
        try {
                // Exceptions from the strategy call are logged and treated as a null result.
                result = getPolicyWithStrategy(appId,cacheOption);
        } catch (Exception e) {
            LogHub.error("CspPolicyClientV2", "Exception in getSerializedPolicy" + e.getMessage());
        }

        if(result == null){
            LogHub.error("CspPolicyClientV2", "unable to get rawpolicy");
            return result;
        }

        PolicyCatalog catalog = new PolicyCatalog();
        PolicyManager manager = catalog.getDefaultPolicy(appId);
        manager.setPolicyId("");
        manager.setPolicyVersion("");
        if( !catalog.isCoreApp(appId)){
            LogHub.debug("CspPolicyClientV2", "merging is required");
            try{
                // A separate getPolicyWithStrategy call for "MDC" with the same cache option; it
                // takes and releases the lock on its own.
                PolicyResult psrMDC = getPolicyWithStrategy("MDC",cacheOption);
                if(psrMDC == null){
                    LogHub.error("CspPolicyClientV2", "mdc retrival failed");
                }else{
                    manager.loadFromString(psrMDC.getPolicyJson());
                    // Policy id and version are cleared again after MDC is loaded, so only the
                    // app's policy can set them in the final result.
                    manager.setPolicyId("");
                    manager.setPolicyVersion("");
                }
            }catch (Exception e) {
                LogHub.error("CspPolicyClientV2", "Exception in getSerializedPolicy"+ e.getMessage());
            }
        }
        // The app's own policy is applied last, on top of the default and MDC layers.
        if(manager.loadFromString(result.getPolicyJson())){
            return new PolicyResult(appId,manager.toJson(), manager,result.getTime());
        }else{
            LogHub.error("CspPolicyClientV2", "unable to load rawpolicy "+ result.getPolicyJson());
            return null;
        }
    }
}
