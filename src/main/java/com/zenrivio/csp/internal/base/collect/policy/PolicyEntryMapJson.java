/*
 * Holds a map from app id to PolicyPayload and serializes it to a JSON object in which each app id
 * maps to a one-element array holding that payload's JSON. getEntries never returns null: when
 * unset it returns a new empty map that is not stored, so changes to it are lost unless passed to
 * setEntries.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class PolicyEntryMapJson {
    private HashMap<String, PolicyPayload> entries;

    public HashMap<String, PolicyPayload> getEntries() {
        if (entries == null) {
            return new HashMap<String, PolicyPayload>();
        }
        return entries;
    }

    public void setEntries(HashMap<String, PolicyPayload> entries) {
        this.entries = entries;
    }

    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            // An exception stops the loop, so toJson returns the keys added up to that point.
            for (String key : getEntries().keySet()) {
                JSONArray ja = new JSONArray();
                ja.put(getEntries().get(key).toJson());
                ret.put(key, ja);
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
