/*
 * Builds a body that combines the channel map and a ChannelUpdateRequest. Callers fill both
 * through the getters, then serialize nests the channel object under "channels" and the request's
 * toJson output under "channel_request" and returns the text. Both parts are created once in the
 * constructor, so changes made through the getters show up in every later serialize.
 */
package com.zenrivio.csp.messaging.channel.cache;

import com.zenrivio.csp.messaging.channel.ChannelUpdateRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds info about channelRequest serializer.
 *
 * @ignore
 */

public class UpdateChannelSerializer {
    private final String logTag = "CspUpdateChannelSerializer";
    private ChannelUpdateRequest channelRequestSerializer;
    private ChannelSerializer channelsSerializer;

    public UpdateChannelSerializer() {
        channelRequestSerializer = createChannelRequestSerializer();
        channelsSerializer =  createChannelsSerializer();
    }
    public ChannelSerializer getChannels() {
        return channelsSerializer;
    }
    public ChannelUpdateRequest getChannelRequest() {
        return channelRequestSerializer;
    }
    /**
     * Returns null only on JSONException. Other exceptions from toJson or the channel serializer
     * are not caught here.
     */
    public String serialize() {
        try {
            JSONObject mserializer = createJsonObject();

            mserializer.put("channels", getChannels().serialize());
            mserializer.put("channel_request", getChannelRequest().toJson());
            return mserializer.toString();
        } catch (JSONException e) {
            return null;
        }
    }
    public ChannelUpdateRequest createChannelRequestSerializer() { return new ChannelUpdateRequest(); }
    public ChannelSerializer createChannelsSerializer() { return new ChannelSerializer(); }
    public JSONObject createJsonObject() { return new JSONObject(); }
}
