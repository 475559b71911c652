/*
 * Holds a profile that load fills from JSON and that toJsonString writes back out. load reads
 * application_id, ttl and profile_status, then appends one ServiceEndpoint for each entry of the
 * urls array. toJsonString emits those fields plus hwid, swid, deviceid and a data_Status derived
 * from stale, wrapped in a one-element array. hwid, swid, deviceId, statusMessage, routingParams
 * and stale are set only through setters, never by load.
 */
package com.zenrivio.csp.internal.base.discovery;

import java.util.ArrayList;
import java.util.HashMap;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a CSP profile
 *
 */
public class CspProfile {

    private static final String TAG = "g";
    private String applicationId;
    private String profileStatus;
    private String deviceId;
    private String hwid;
    private String swid;
    private String statusMessage;
    private String ttl;
    private HashMap<String, String> headers = new HashMap<String, String>();
    private HashMap<String, String> attributes = new HashMap<String, String>();
    /**
     * Starts empty, and load appends to it rather than replacing it, so calling load twice on one
     * instance keeps the earlier endpoints.
     */
    private ArrayList<ServiceEndpoint> urls = new ArrayList<ServiceEndpoint>();
    private HashMap<String, String> routingParams = new HashMap<String, String>();
    private boolean stale = false;

    public String getApplicationId() {
        if (this.applicationId == null)
            return "";

        return this.applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setUrls(ArrayList<ServiceEndpoint> urls) {
        this.urls = urls;
    }

    public void setRoutingParams(HashMap<String, String> routingParams) {
        this.routingParams = routingParams;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }

    public String getTtl() {
        if (this.ttl == null) {
            return "";
        }
        return ttl;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public String getProfileStatus() {
        if (this.profileStatus == null)
            return "";

        return this.profileStatus;
    }

    public void setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
    }

    public String getDeviceId() {
        if (this.deviceId == null)
            return "";

        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getHwid() {
        if (this.hwid == null)
            return "";

        return this.hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public String getSwid() {
        if (this.swid == null)
            return "";

        return this.swid;
    }

    public void setSwid(String swid) {
        this.swid = swid;
    }

    public ArrayList<ServiceEndpoint> getUrls() {

        if (this.urls == null)
            return new ArrayList<ServiceEndpoint>();

        return this.urls;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Unlike most getters here, this returns the field as is, so it is null after
     * setRoutingParams(null).
     */
    public HashMap<String, String> getRoutingParams() {
        return this.routingParams;
    }

    public boolean load(String profileJson) {

        JsonWrapper reader = this.newParamReader();

        try {

            reader.loadJson(profileJson, true);
            // Assigns the fields directly, bypassing the setters; an exception in any of these
            // three reads makes load return false.
            this.applicationId = reader.extractString("application_id", true, false, false);
            this.ttl = reader.extractString("ttl", true, false, false);
            this.profileStatus = reader.extractString("profile_status", true, false, false);

            // Urls
            try {
                // Errors in the urls array are caught here and logged, and load still returns
                // true. For example, if the second of three entries is not an object, the first
                // endpoint is kept and the third is never read.
                JSONArray urlsJson = reader.extractJsonArray("urls", false, false);

                for (int i = 0; i < urlsJson.length(); i++) {
                    JSONObject item = urlsJson.getJSONObject(i);
                    ServiceEndpoint endpoint = newServiceEndpoint();
                    // The boolean from endpoint.load is not checked, so an entry whose load failed
                    // is still appended with whatever fields it got.
                    endpoint.load(item);
                    urls.add(endpoint);
                }

            } catch (Exception e) {
                LogHub.error(TAG, "Exception in parsing URL in load :" + e.getMessage());
            }

            return true;
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in load :" + e.getMessage());
        }

        return false;
    }

    public boolean isStale() {
        return this.stale;
    }

    /**
     * Returns null when unset, unlike the "" defaults of the other string getters.
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Serializes to a JSON array string
     */
    public String toJsonString() {
        // Stays "" if building the JSON throws; that exception is dropped without logging.
        String profileString = "";
        try {
            JSONArray profileJsonArray = new JSONArray();
            JSONObject cspProfile = newJSONObject();
            cspProfile.put("application_id", this.getApplicationId());
            cspProfile.put("ttl", this.getTtl());
            cspProfile.put("profile_status", this.getProfileStatus());
            cspProfile.put("hwid", this.getHwid());
            cspProfile.put("swid", this.getSwid());
            cspProfile.put("deviceid", this.getDeviceId());
            // urls
            JSONArray urlArray = new JSONArray();
            for (ServiceEndpoint endPoint : this.getUrls()) {
                urlArray.put(endPoint.toJSON());
            }
            cspProfile.put("urls", urlArray);
            // Gives "stale" when the stale flag is set, otherwise "fresh".
            cspProfile.put("data_Status", stale ? "stale" : "fresh");
            profileJsonArray.put(cspProfile);
            // toString(3) pretty-prints with three spaces of indent per level; the output is an
            // array holding this one profile.
            profileString = profileJsonArray.toString(3);

        } catch (Exception ex) {

        }
        return profileString;
    }

    public JsonWrapper newParamReader() {
        return new JsonWrapper();
    }

    public ServiceEndpoint newServiceEndpoint() {
        return new ServiceEndpoint();
    }

    public JSONObject newJSONObject() {
        return new JSONObject();
    }
}
