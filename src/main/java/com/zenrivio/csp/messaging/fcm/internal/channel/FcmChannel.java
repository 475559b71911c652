/*
 * Obtains and revokes Firebase messaging tokens for a package from its AppID, ApiKey and SenderId
 * keys. register gets a FirebaseApp from createFirebaseApp and asks fetchToken for a token. If the
 * first answer is empty, it waits up to ten seconds on the static tokenRefreshPending monitor and
 * then fetches once more. unregister reads the stored AppID and ApiKey back through
 * ChannelKeyStore and deletes the instance id of the matching FirebaseApp. The outcome of the
 * latest register call is kept in error for getError.
 */
package com.zenrivio.csp.messaging.fcm.internal.channel;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.messaging.ChannelStore;
import com.zenrivio.csp.messaging.channel.ChannelKeyStore;
import com.zenrivio.csp.messaging.channel.cache.ChannelDetailSerializer;
import com.zenrivio.csp.messaging.channel.cache.ChannelKeySerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fcm channel specific class for registering and storing fcm details
 *
 */
public class FcmChannel implements ChannelStore {

    private final static String LOG_TAG = "b";
    private ErrorResult error;
    private ArrayList<String> configKeys = null;
    /**
     * Static flag that also serves as the monitor for the wait in register. register sets it true
     * before the first fetch and false once it has a final answer. Clearing it and calling notify
     * on this object while holding its lock ends a pending wait early.
     */
    public static final AtomicBoolean tokenRefreshPending = new AtomicBoolean(false);

     /**
     * <p>
     * Get name of a channel
     * </p>
     */
    public String getName(Context context) {
        return "FCM";
    }

    /**
     * <p>
     * Register user's Channel details
     * </p>
     * 
     * @param context
     *            Application context
     * @param channelKeys
     *            FCM application id, API key and sender id
     * @return FCM registration token
     */
    public String register(Context context, HashMap<String, String> channelKeys) {
        // Reset on every call so that getError describes only this attempt.
        error = null;
        String token;
        if (channelKeys == null) {
            CloudEventLogger.getInstance(context).logException(LOG_TAG,
                    "RegisterFCM() channel key is empty");
            error = CspCore.buildRegistration(ErrorCode.CLIENTAPI,
                    "FCM Registration failed.Channel keys are empty.");
            return null;
        }
        String applicationId = channelKeys.get("AppID");
        String apiKey = channelKeys.get("ApiKey");
        String senderId = channelKeys.get("SenderId");
        // All three keys must be non-empty. If any is missing, register returns null with a
        // CLIENTAPI error and never touches Firebase or tokenRefreshPending.
        if (StringUtils.isNotEmpty(applicationId) && StringUtils.isNotEmpty(apiKey)
                && StringUtils.isNotEmpty(senderId)) {
            FirebaseApp firebaseApp = createFirebaseApp(context, applicationId, apiKey);
            if (firebaseApp == null) {
                CloudEventLogger.getInstance(context).logException(LOG_TAG,
                        "RegisterFCM() Firebase app is null");
                error = CspCore.buildRegistration(ErrorCode.CLIENTAPI,
                        "Firebase app is null");
                return null;
            }
            tokenRefreshPending.set(true);
            token = fetchToken(senderId, firebaseApp);
            // An empty first answer, including the null that fetchToken returns after an
            // IOException, triggers one timed wait and a single retry.
            if (!StringUtils.isNotEmpty(token)) {
                LogHub.debug(LOG_TAG,
                        "FCM token received first time is null. Waiting for onTokenRefresh to happen..");
                synchronized (tokenRefreshPending) {
                    try {
                        // The flag is checked under the lock, so a flag cleared between the fetch
                        // and this point skips the wait instead of sleeping the full 10000 ms.
                        if (tokenRefreshPending.get()) {
                            tokenRefreshPending.wait(10000);
                            LogHub.debug(LOG_TAG, "FCM token after wait completed");
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short, and the retry below still runs.
                        LogHub.error(LOG_TAG, e.getMessage());
                    }
                }
                // The second fetch runs whether the wait ended by notify, by timeout or by
                // interrupt.
                token = fetchToken(senderId, firebaseApp);
            }
        } else {
            CloudEventLogger.getInstance(context).logException(LOG_TAG,
                    "RegisterFCM() Application id, ApiKey or GcmSender Id is null or empty");
            error = CspCore.buildRegistration(ErrorCode.CLIENTAPI,
                    "FCM Registration failed.Application Id or API or GcmSender keys are null or empty.");
            return null;
        }
        // Cleared whether or not a token arrived. None of the early returns above reach this line.
        tokenRefreshPending.set(false);
        if (StringUtils.isNotEmpty(token)) {
            LogHub.debug(LOG_TAG, "FCM Registration done");
            return token;
        }
        // Reached only when both fetches came back empty.
        CloudEventLogger.getInstance(context).logException(LOG_TAG,
                "RegisterFCM() FCM ID is null or empty");
        error = CspCore.buildRegistration(ErrorCode.CLIENTAPI,
                "FCM Registration failed.Token is null or empty");
        return null;
    }

    /**
     * Fetches the token by passing senderId to the FirebaseInstanceId instance.
     *
     * @param senderId
     * @param firebaseApp
     *
     * @return fcm token
     */

    private String fetchToken(String senderId, FirebaseApp firebaseApp ) {
        String token = null;
        try {
            // Requests a token for the sender with scope "FCM" from the given app's instance id.
            // An IOException is logged and becomes a null return instead of propagating.
            token = FirebaseInstanceId.getInstance(firebaseApp).getToken(senderId,
                    "FCM");
        } catch (IOException e) {
            LogHub.error(LOG_TAG, e.getMessage());
        }
        return token;
    }

    /**
     * Returns the existing "CloudServicePlatform" firebase app, or initializes one
     * from the application id and API key.
     *
     * @param context
     * @param applicationId
     * @param apiKey
     * @return Reference of the firebase application
     */
    private FirebaseApp createFirebaseApp(Context context, String applicationId, String apiKey) {
        FirebaseApp firebaseApp = null;
        String firebaseAppName = "CloudServicePlatform";
        // The options are built up front but used only when a new app must be initialized. A
        // reused app keeps its own settings, whatever applicationId and apiKey are passed.
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
        builder.setApplicationId(applicationId);
        builder.setApiKey(apiKey);
        boolean found = false;
        List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
        // With no apps yet, the new app is created under the "[DEFAULT]" name. With apps present,
        // an app named "CloudServicePlatform" is reused, or a new app with that name is
        // initialized. For example, if the list holds only "[DEFAULT]", no match is found and
        // "CloudServicePlatform" is created alongside it.
        if(firebaseApps.size() != 0) {
            for (FirebaseApp app : firebaseApps) {
                if(app.getName().equals("CloudServicePlatform")) {
                    firebaseApp = app;
                    found = true;
                    break;
                }
            }
        } else {
            firebaseAppName = "[DEFAULT]";
        }
        LogHub.debug(LOG_TAG, "FCM name of the app = " + firebaseAppName);
        if(!found) {
            firebaseApp = FirebaseApp.initializeApp(context, builder.build(), firebaseAppName);
        }
        return firebaseApp;
    }

    @Override
    public ArrayList<String> getChannelIds() {
        // Built once and cached, so each call returns the same list instance, holding AppID,
        // ApiKey and SenderId in that order.
        if (null == configKeys) {
            configKeys = new ArrayList<String>();
            configKeys.add("AppID");
            configKeys.add("ApiKey");
            configKeys.add("SenderId");
        }
        return configKeys;
    }

    @Override
    public boolean unregister(Context context, String packageName) {
        boolean unregistered = false;
        try {
            // SenderId is not requested because only the app id and API key are needed to rebuild
            // the FirebaseApp.
            ArrayList<String> storageKeyids = new ArrayList<String>();
            storageKeyids.add("AppID");
            storageKeyids.add("ApiKey");
            ChannelDetailSerializer channelDetailSerializer = null;
            ChannelKeyStore channelKeyStore = new ChannelKeyStore(context);
            channelDetailSerializer = channelKeyStore.loadChannelKeys(packageName, storageKeyids,
                    getName(context));
            String applicationId = null;
            String apiKey = null;
            HashMap<String, String> keysMap = null;
            ArrayList<ChannelKeySerializer> channelKeySerializers = null;
            if (channelDetailSerializer != null && null != (channelKeySerializers = channelDetailSerializer
                    .getChannelKeys())) {
                Iterator<ChannelKeySerializer> it = channelKeySerializers.iterator();
                while (it.hasNext()) {
                    ChannelKeySerializer channelKeySerializer = it.next();
                    // A stored entry is used when its channel name is a prefix of "FCM", so "FCM"
                    // matches and "GCM" does not. If several entries match, the keys of the last
                    // one win.
                    if (getName(context).startsWith(channelKeySerializer.getChannelName())) {
                        if (null != (keysMap = channelKeySerializer.getKeyInfoSerializer().getKeyValues())) {
                            applicationId = keysMap.get("AppID");
                            apiKey = keysMap.get("ApiKey");
                        }
                    }
                }
            }
            // Deletion is attempted only when both keys are non-empty; otherwise false is
            // returned.
            if (StringUtils.isNotEmpty(applicationId)) {
                if (StringUtils.isNotEmpty(apiKey)) {
                    FirebaseApp firebaseApp = createFirebaseApp(
                            context, applicationId, apiKey);
                    if (firebaseApp != null) {
                        // An IOException from deleteInstanceId jumps past the assignment below, so
                        // the method returns false.
                        FirebaseInstanceId.getInstance(firebaseApp).deleteInstanceId();
                    }
                    unregistered = true;
                }
            }
        } catch (IOException e) {
            LogHub.error(LOG_TAG, e.getMessage());
        }
        return unregistered;
    }

    /**
     * Null after a successful register; otherwise the CLIENTAPI error from the step that failed in
     * the last call.
     */
    public ErrorResult getError() {
        return this.error;
    }

	@Override
	public HashMap<String, HashMap<String, String>> getChannelSettings(Context context) {
		// Returns a new map on every call, with a single "channels" entry holding the channel name
		// FCM and the app's package name.
		HashMap<String, HashMap<String, String>> preferences = new HashMap<String, HashMap<String,String>>();
		HashMap<String, String> channels = new HashMap<String, String>();
		channels.put("channel_name", "FCM");
		channels.put("channel_attr", context.getPackageName());
		preferences.put("channels", channels);
		return preferences;
	}

}
