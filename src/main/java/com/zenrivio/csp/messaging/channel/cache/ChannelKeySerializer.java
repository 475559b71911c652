/*
 * One entry of a channel's key list: the channel name under "c_nm" and its key values under
 * "keys". The key values are handled by a ChannelKeyInfoSerializer created once in the
 * constructor. load and serialize use the same two field names, so a serialized entry can be
 * loaded back with the same keysPolicy.
 */
package com.zenrivio.csp.messaging.channel.cache;

import java.util.ArrayList;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ignore
 */

public class ChannelKeySerializer {
    private final String logTag = "CspChannelKeySerializer";
    private String channelName;
    private ChannelKeyInfoSerializer keyInfoSerializer;

    public ChannelKeySerializer() {
        keyInfoSerializer = createKeyInfoSerializer();
    }

    public String getChannelName() {
        return channelName;
    }

    public boolean load(String input, ArrayList<String> keysPolicy) {
        JsonWrapper parser = createParser();
        try {
            parser.loadJson(input, false);
            // channelName is set before the keys are read, so it stays set even when the key load
            // fails and false is returned.
            this.channelName = parser.extractString("c_nm", true, false, false);

            String keysValue = parser.extractString("keys", true, false, false);
            // "keys" is passed on as text, and the child parses it itself against keysPolicy.
            boolean keyInfo = getKeyInfoSerializer().load(keysValue, keysPolicy);
            if(keyInfo == false) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LogHub.error(logTag, "Exception in load :" + e.getMessage());
            return false;
        }
    }

    public ChannelKeyInfoSerializer getKeyInfoSerializer() {
        return keyInfoSerializer;
    }
    public JsonWrapper createParser() { return new JsonWrapper(); }
    public JSONObject serialize() {
        try {
            JSONObject channelKey = createJsonObject();

            // org.json's put removes the key when given null, so a null child result or a null
            // channelName leaves that field out of the output instead of failing.
            channelKey.put("keys", getKeyInfoSerializer().serialize());
            channelKey.put("c_nm", channelName);

            return channelKey;
        } catch (JSONException e) {
            return null;
        }
    }

    public ChannelKeyInfoSerializer createKeyInfoSerializer() { return new ChannelKeyInfoSerializer(); }
    public JSONObject createJsonObject() { return new JSONObject(); }

}
