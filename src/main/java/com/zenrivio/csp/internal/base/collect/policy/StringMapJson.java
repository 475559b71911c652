/*
 * Wraps a string map and serializes it to a flat JSON object of the same keys and values.
 * getValues returns a new, unstored empty map when none was set, so toJson then yields an empty
 * object.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import java.util.HashMap;

import org.json.JSONObject;

class StringMapJson {
    private HashMap<String, String> values;

    public HashMap<String, String> getValues() {
        if (values == null) {
            return new HashMap<String, String>();
        }
        return values;
    }

    public void setValues(HashMap<String, String> values) {
        this.values = values;
    }

    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {

            for (String key : getValues().keySet()) {
                // An exception stops the loop and the partly filled object is returned.
                ret.put(key, this.getValues().get(key));
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
