/*
 * Keeps per-app maps of string pairs, stored as JSON in AppStateStore, behind one process-wide
 * instance with an in-memory cache by app id. getPpInfo loads an app's map on first use through
 * ensureLoaded; setPpInfo validates new JSON, writes it to the store only when the parsed map
 * differs from the cached one, then updates the cache. CspHttpClient copies these maps into its
 * request headers.
 */
package com.zenrivio.csp.internal.base.ppinfo;

import android.content.Context;

import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.internal.base.TelemetryLogger;
import com.zenrivio.csp.internal.base.discovery.AppStateStore;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyCatalog;

import java.util.HashMap;

public class PpInfoClient {

    /**
     * Volatile for the double-checked locking in getInstance; the first caller's context is kept
     * for all later calls.
     */
    private static volatile PpInfoClient instance;
    private Context context;

    /**
     * An entry may hold null when parseMap returned null for the stored JSON; that null is then
     * served without reading the store again.
     */
    private HashMap<String, HashMap<String, String>> cache;

    private PpInfoClient(Context context) {
        this.context = context;
        this.cache = new HashMap<String, HashMap<String, String>>();
    }

    public static PpInfoClient getInstance(Context context) {
        if (instance == null) {
            synchronized (PpInfoClient.class) {
                if (instance == null) {
                    instance = new PpInfoClient(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when the store has nothing (null) or an empty string for appId. Each app id is
     * read from the store until it is cached. After that app loads, later calls for it return true
     * without reading the store.
     */
    private boolean ensureLoaded(String appId){
        if (!cache.containsKey(appId)) {
            String jsonPpInfo = getStore().getPpVersion(appId);
            if (jsonPpInfo != null) {
                if (jsonPpInfo.isEmpty()) {
                    return false;
                }
                HashMap<String, String> map = parseMap(jsonPpInfo);
                this.cache.put(appId, map);
                return true;
            }
            return false;
        }
        return true;
    }

    public  AppStateStore getStore() {
     // Builds a new store object on each call.
     return  new AppStateStore(this.context);
    }

    /**
     * Null when nothing is stored.
     */
    public HashMap<String, String> getPpInfo(String appId){
        if(!ensureLoaded(appId)){
            return null;
        }
        return cache.get(appId);
    }

    public boolean setPpInfo(String appId, String jsonPpInfo) {
        TelemetryLogger hit = new TelemetryLogger();
        boolean wasSuccess = false;
        try {
            // Core apps are refused before telemetry fields are set; the finally block still
            // flushes the hit.
            if (new PolicyCatalog().isCoreApp(appId)) {
                LogHub.debug("CspPPInfoClient", String.format("%s app is core CSP app, setting PPInfo not allowed", appId));
                return false;
            }
            hit.setFields(appId, "core" , "PPMetering = ", "CspPPInfoClient.setPPInfo");
            if (!new PpInfoValidator().validate(jsonPpInfo)) {
                HashMap<String, String> contextMap = new HashMap<String, String>();
                contextMap.put("input", jsonPpInfo);
                hit.logMessage("CSP_Metering json ky or val is empty or >256 langth or json in not valid", contextMap);
                return false;
            }
            HashMap<String, String> map = parseMap(jsonPpInfo);
            // A null parse result reports success without touching the store or cache.
            if (map == null) {
                return true;
            }
            HashMap<String, String> existingMap = getPpInfo(appId);
            // Writes only on change: cached {"a":"1"} with new {"a":"1"} returns true with no
            // write, while new {"a":"2"} is written and then cached; if the write fails the cache
            // keeps the old map.
            if (existingMap == null || existingMap.isEmpty() || !existingMap.equals(map)) {
                if (getStore().setPpVersion(appId, jsonPpInfo)) {
                    this.cache.put(appId, map);
                    return true;
                }
            } else {
                wasSuccess = true;
                return true;
            }
            LogHub.error("CspPPInfoClient", String.format("Updating Cache and DB with %s app and %s PPVersionMap failed", appId, jsonPpInfo));
            wasSuccess = false;
        }
        finally {
            hit.flush();
        }

        // Reached only after a failed store write, so this returns false; every other path returns
        // inside the try, after the finally has flushed the hit.
        return wasSuccess;
    }

    public HashMap<String, String> parseMap(String jsonPpInfo) {
        JsonWrapper json = new JsonWrapper();
        try {
            json.loadJson(jsonPpInfo, false);
        } catch (ApiException e) {
            LogHub.error("TAG", "Exception in CspJsonSerializer loadJSON" + e.getMessage());
        }
        // A load failure above is only logged; extraction still runs, and any exception here gives
        // null.
        try {
            return json.extractAllStrings();
        } catch (Exception e) {
            LogHub.error("TAG", "Exception in ppVersionMap" + e.getMessage());
            return null;
        }
    }
}
