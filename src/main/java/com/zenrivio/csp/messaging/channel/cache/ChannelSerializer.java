/*
 * Turns a free-form map of string pairs into a flat JSON object. Callers fill the map through
 * getValues, and UpdateChannelSerializer places the result under "channels".
 */
package com.zenrivio.csp.messaging.channel.cache;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ignore
 */

public class ChannelSerializer {
    private final String logTag = "CspChannelSerializer";
    private HashMap<String, String> values;

    public ChannelSerializer() { values = new HashMap<String, String>(); }
    public HashMap<String, String> getValues() { return values; }

    public JSONObject serialize() {
        try {
            JSONObject cserializer = createJsonObject();

            // An empty map yields an empty JSON object, not null. Null is returned only when
            // org.json rejects a put.
            if (getValues().size() > 0) {
                for (String ky : getValues().keySet()) {
                    cserializer.put(ky, getValues().get(ky));
                }
            }

            return cserializer;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject createJsonObject() { return new JSONObject(); }
}
