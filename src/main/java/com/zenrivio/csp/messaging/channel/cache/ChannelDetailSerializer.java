/*
 * Parses and rebuilds a cached channel record in JSON: a "ttl" string plus a "ChannelKeys" array.
 * Each array element goes to a ChannelKeySerializer, which passes its "keys" object to a
 * ChannelKeyInfoSerializer filtered by the same keysPolicy list. load fills this object from text,
 * and serialize writes the ttl and keys back under the same field names, so the two round-trip.
 * New parsers, child serializers and JSON objects are made only through the create* methods.
 */
package com.zenrivio.csp.messaging.channel.cache;

import java.util.ArrayList;

import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ignore
 */

public class ChannelDetailSerializer {
    private final String logTag = "CspChannelDetailSerializer";
    private String ttl;
    /**
     * Keys accumulate across calls to load and nothing clears the list, so loading twice on one
     * instance appends the second set after the first.
     */
    private ArrayList<ChannelKeySerializer> channelKeys = new ArrayList<>();

    public ChannelDetailSerializer() { }

    public String getTtl() { return ttl; }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    /**
     * Returns false as soon as one array element fails to load, and elements added before it stay
     * in channelKeys. Any exception, including a "ChannelKeys" value that does not parse as a JSON
     * array, is logged and becomes false.
     */
    public boolean load(String input, ArrayList<String> keysPolicy) {
        JsonWrapper parser = createParser();
        try {
            parser.loadJson(input, false);
            this.ttl = parser.extractString("ttl", true, false, false);
            String keysValue = parser.extractString("ChannelKeys", true, false, false);
            // The array is taken from the wrapper as a string and parsed again here.
            JSONArray res = new JSONArray(keysValue);
            for (int i=0; i<res.length(); i++) {
                JSONObject keys = res.getJSONObject(i);
                ChannelKeySerializer channelKeySerializer = createChannelKeySerializer();
                boolean status = channelKeySerializer.load(keys.toString(), keysPolicy);
                if (status == false) {
                    return false;
                }
                this.channelKeys.add(channelKeySerializer);
            }
            return true;
        } catch (Exception e) {
            LogHub.error(logTag, "Exception in load :" + e.getMessage());
            return false;
        }
    }

    public String serialize() {
        try {
            JSONObject channels = createJsonObject();
            JSONArray jkeys = new JSONArray();

            ArrayList<ChannelKeySerializer> keys = getChannelKeys();
            for (ChannelKeySerializer cs : keys) {
                jkeys.put(cs.serialize());
            }
            channels.put("ChannelKeys", jkeys);
            channels.put("ttl", getTtl());

            return channels.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Adds ttl to the current DeviceUtils2.getUnixTime() value: a ttl of 3600 at time 1000 gives
     * 4600. A null or non-numeric ttl throws NumberFormatException out of this method.
     */
    public long getExpirationTime() {
        return Long.valueOf(getTtl()) + DeviceUtils2.getUnixTime();
    }

    /**
     * Compares the current time directly with ttl read as an absolute value: ttl 5000 is expired
     * at time 6000 and not at 4000. A ttl that does not parse as a long gives false, so that entry
     * counts as not expired.
     */
    public boolean isExpired() {
        try {
            long curTime = DeviceUtils2.getUnixTime();
            long entryExpirationTime = Long.valueOf(getTtl());
            if (curTime > entryExpirationTime) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public ArrayList<ChannelKeySerializer> getChannelKeys() { return channelKeys; }
    public JsonWrapper createParser() { return new JsonWrapper(); }
    public ChannelKeySerializer createChannelKeySerializer() { return new ChannelKeySerializer(); }
    public JSONObject createJsonObject() { return new JSONObject(); }
}
