/*
 * Gets and deletes GCM registration tokens through the Google Play services InstanceID API, using
 * the SenderId key for registration. register records any failure in error, where getError reads
 * it. getChannelIds and getChannelSettings describe the channel's keys and settings to the caller.
 */
package com.zenrivio.csp.messaging.gcm.internal.channel;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.messaging.ChannelStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Gcm channel specific class for registering and storing gcm details
 */
public class GcmChannel implements ChannelStore {

    private final static String LOG_TAG = "com.zenrivio.csp.messaging.b.a.a.b";
    /**
     * Set on each failure path of register and never cleared in this class.
     */
    private ErrorResult error;
    private ArrayList<String> configKeys = null;

    /**
     * <p>
     * Register user's Channel details
     * </p>
     * 
     * @param context
     *            Application context
     * @param channelKeys
     *            GCM Sender ID
     * @return String with registration details
     */
    public String register(Context context, HashMap<String, String> channelKeys) {
        // Stays null on every failure except one: an empty token from InstanceID is returned as
        // is, together with an error.
        String token = null;
        if (channelKeys == null) {
            CloudEventLogger.getInstance(context).logException(LOG_TAG,
                    "RegisterGCM() channel key is empty");
            error = CspCore.buildRegistration(ErrorCode.CLIENTAPI,
                    "GCM Registration failed.Channel key is empty");
        } else {
            String senderId = channelKeys.get("SenderId");
            // The sender id must be non-null and non-empty before InstanceID is contacted.
            if (null != senderId && !senderId.isEmpty()) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    // Asks the context's InstanceID for a token for this sender with scope "GCM"
                    // and no extra options. The call blocks and may throw IOException.
                    token = instanceID.getToken(senderId, "GCM", null);
                    if (StringUtils.isNotEmpty(token)) {
                        LogHub.debug(LOG_TAG, "GCM Registration done");
                    } else {
                        CloudEventLogger.getInstance(context).logException(LOG_TAG,
                                "RegisterGCM() GCM ID is null or empty");
                        error = CspCore.buildRegistration(ErrorCode.CLIENTAPI,
                                "GCM Registration failed.GCM ID is null or empty");
                    }
                } catch (IOException e) {
                    CloudEventLogger.getInstance(context).logException(LOG_TAG,
                            "RegisterGCM() GCM Registration error: " + e.toString());
                    // The exception message goes into the error, so callers can see why the token
                    // request failed.
                    error = CspCore.buildRegistration(ErrorCode.CLIENTAPI,
                            "GCM Registration failed.Unable to get GCM token : " + e.getMessage());
                }
            } else {
                CloudEventLogger.getInstance(context).logException(LOG_TAG,
                        "RegisterGCM() Sender ID is null or empty");
                error = CspCore.buildRegistration(ErrorCode.CLIENTAPI,
                        "GCM Registration failed.Sender ID is null or empty");
            }
        }
        return token;
    }

    @Override
    public ArrayList<String> getChannelIds() {
        // Cached after the first call. register reads only SenderId from the map it receives.
        if (null == configKeys) {
            configKeys = new ArrayList<String>();
            configKeys.add("Authorization");
            configKeys.add("SenderId");
        }
        return configKeys;
    }

    @Override
    public boolean unregister(Context context, String packageName) {
        boolean unregistered = false;
        try{
            // Deletes the context's instance id, which revokes its tokens. The method returns true
            // only if no IOException was thrown.
            InstanceID.getInstance(context).deleteInstanceID();
            unregistered = true;
        } catch (IOException e) {
            LogHub.error("GCM Unregister fail: ", e.getMessage());
        }
        return unregistered;
    }

    /**
     * Returns the error from the latest failed register call, or null if no call has failed.
     */
    public ErrorResult getError() {
        return this.error;
    }

	@Override
	public HashMap<String, HashMap<String, String>> getChannelSettings(Context context) {
		// Returns a new map on each call, with one "channels" entry holding the channel name GCM
		// and the app's package name.
		HashMap<String, HashMap<String, String>> preferences = new HashMap<String, HashMap<String,String>>();
		HashMap<String, String> channels = new HashMap<String, String>();
		channels.put("channel_name", "GCM");
		channels.put("channel_attr", context.getPackageName());
		preferences.put("channels", channels);
		return preferences;
	}
}
