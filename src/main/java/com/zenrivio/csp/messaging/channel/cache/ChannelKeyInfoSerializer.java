/*
 * Holds one channel's key values as a string map. load keeps only the names listed in keysPolicy,
 * each read from the input JSON, and serialize writes the map back as a flat JSON object.
 * ChannelKeySerializer owns one instance and feeds it the text of its "keys" field.
 */
package com.zenrivio.csp.messaging.channel.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ignore
 */

public class ChannelKeyInfoSerializer {
    private final String logTag = "CspChannelKeyInfoSerializer";
    private HashMap<String, String> keyValues;

    public ChannelKeyInfoSerializer() { keyValues = new HashMap<String, String>(); }
    public HashMap<String, String> getKeyValues() { return keyValues; }

    /**
     * A null keysPolicy gives false after the input has been parsed, and an empty list gives true
     * with nothing stored. Each policy name overwrites any earlier value under that name. If
     * reading a name throws, the names read before it stay in the map.
     */
    public boolean load(String input, ArrayList<String> keysPolicy) {

        JsonWrapper parser = createParser();
        try {
            parser.loadJson(input, false);
            if (keysPolicy == null) {
                return false;
            }
            for (String key : keysPolicy) {
                String value = parser.extractString(key, true, false, false);
                this.keyValues.put(key, value);
            }
            return true;
        } catch (Exception e) {
            LogHub.error(logTag, "Exception in load :" + e.getMessage());
            return false;
        }
    }

    public JSONObject serialize() {
        try {
            JSONObject ckserializer = createJsonObject();
            HashMap<String, String> kvs = getKeyValues();
            // Field order in the output follows HashMap iteration, not policy order.
            for (Map.Entry<String, String> entry : kvs.entrySet()) {
                ckserializer.put(entry.getKey(), entry.getValue());
            }
            return ckserializer;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject createJsonObject() { return new JSONObject(); }
    public JsonWrapper createParser() { return new JsonWrapper(); }

}
