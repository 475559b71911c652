/*
 * Wraps one CSP ServiceClient in a singleton that handles push setup and message acknowledgement.
 * The usual order is: initializeClient connects, retrying through connectionListener.
 * requestDeviceId (or fetchSdParams, which finds its routing params first) then loads the service
 * URLs and the routing id. registerChannels signs up for push, and acknowledgeNotification later
 * reports handled commands. Every operation reads the shared client field and fails or skips while
 * it is null. Outcomes are reported through the Callback interface.
 */
package com.zenrivio.shp.csp;

import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenrivio.csp.api.contract.ErrorInfo;
import com.zenrivio.csp.api.contract.ResponseListener;
import com.zenrivio.csp.api.core.ServiceClient;
import com.zenrivio.csp.service.SdkInfoImpl;
import com.zenrivio.csp.data.ClientIdData;
import com.zenrivio.csp.data.SessionIdData;
import com.zenrivio.csp.internal.base.device.EnvConfig;
import com.zenrivio.csp.messaging.MessagingModule;
import com.zenrivio.csp.messaging.fcm.FcmMessagingProvider;
import com.zenrivio.csp.messaging.gcm.GcmMessagingProvider;
import com.zenrivio.csp.messaging.channel.ChannelStatus;
import com.zenrivio.csp.messaging.callback.RegisterMessagingResult;
import com.zenrivio.csp.messaging.callback.UnregisterMessagingResult;
import com.zenrivio.csp.messaging.callback.UpdateMessagingResult;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.RouterIdFetcher;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.security.SecureStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CspClient {

    /**
     * The channels field gets the constant's name ("GCM" or "FCM") by string concatenation. The
     * constructor argument is not stored.
     */
    public enum PushType {
        GCM("GCM"), FCM("FCM");

        PushType(String value) {
        }
    }

    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Null until initializeClient builds it, and set back to null when a connect attempt fails.
     */
    private ServiceClient client;
    /**
     * The callback of the latest initializeClient call. A second call before the connection
     * completes replaces it, so only the latest caller is told the result.
     */
    private Callback pendingCallback;
    /**
     * Counts connect attempts in the current cycle. Three failed attempts lead to onFailure and a
     * reset to 0, and a successful connect also resets it.
     */
    private int initRetries = 0;
    /**
     * On failure, the client is dropped and initializeClient runs again, which either retries or
     * gives up. On success, the pending callback is cleared after use, so a later connect event
     * does not call it again.
     */
    ResponseListener connectionListener = new ResponseListener() {
        @Override
        public void onFailure(com.zenrivio.csp.api.core.ErrorCode errorCode) {
            Logger.logInfo("connect failure");
            client = null;
            initializeClient(pendingCallback);
        }

        @Override
        public void onSuccess(com.zenrivio.csp.api.core.ErrorCode errorCode) {
            Logger.logInfo("connect success");
            initRetries = 0;
            if (pendingCallback != null) {
                pendingCallback.onSuccess();
                pendingCallback = null;
            }
        }
    };
    /**
     * Time of the last acknowledgement result, in seconds since the epoch; 0 until the first one.
     * It is reported in the analytics events.
     */
    private long lastAckTime = 0l;

    private static CspClient INSTANCE = new CspClient();
    /**
     * Static, so every registerChannels chain shares one retry count.
     */
    private static int sendRetries;

    /**
     * Set by fetchRoutingId. Once it is non-null, requestDeviceId skips fetching it again.
     */
    private String routingId;
    /**
     * Registered lazily once. The null check stops repeated requestDeviceId calls from registering
     * duplicate receivers.
     */
    private CSPMessageReceiver deviceIdReceiver;

    public static CspClient getInstance() {
        return INSTANCE;
    }

    private CspClient() {

    }

    /**
     * Each field ends with `","`, and cutting at the last comma removes the trailing one. For
     * example, `..."channels": "FCM","` becomes `..."channels": "FCM"`, and then the closing brace
     * is added.
     */
    private String buildRegistrationJson(PushType pushType) {
        String json = "{\"";
        json += "appid\": \"" + "YOUR_CSP_APP_ID" + "\",\"";
        json += "eventid\": \"" + "SHGW" + "\",\"";
        json += "intent_filter\": \"" + "com.zenrivio.shp.message"
                + "\",\"";
        json += "callback_receiver_name\": \""
                + "com.zenrivio.shp.csp.CSPMessageReceiver" + "\",\"";
        json += "channels\": \""
                + pushType + "\",\"";
        json = json.substring(0, json.lastIndexOf(","));
        json += "}";
        return json;
    }

    /**
     * Expects an array whose first element holds "urls", each with service_name and primary_url.
     * For example, [{"urls":[{"service_name":"a","primary_url":"b"}]}] calls
     * setServiceUrl("a","b"). A JSON error stops the loop, and entries already stored stay set.
     */
    private void registerServiceUrls(String json) {
        try {
            JSONArray params = new JSONArray(json);
            JSONArray urls = params.getJSONObject(0).getJSONArray("urls");

            for (int i = 0; i < urls.length(); i++) {
                ShpUrls.setServiceUrl(
                        urls.getJSONObject(i).getString("service_name"), urls
                                .getJSONObject(i).getString("primary_url"));
            }
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }
    }

    /**
     * Asks the service for the client id under the app id. Only when the result flag is set is the
     * value kept as routingId.
     */
    private void fetchRoutingId(final Callback callback) {

        if (client == null) {
            if (callback != null)
                callback.onFailure();
            return;
        }
        if (client != null) {
            String appid = "YOUR_CSP_APP_ID";
            SdkInfoImpl.service.getClientId(client, appid)
                    .setCallback(new com.zenrivio.csp.api.contract.Callback<SessionIdData>() {

                                @Override
                                public void onResult(
                                        SessionIdData result) {
                                    if (result.getFlag()
                                            .isSet()) {
                                        routingId = result.getValue();

                                        if(callback != null)
                                            callback.onSuccess();
                                    } else {
                                        if(callback != null)
                                            callback.onFailure();
                                    }

                                }

                            });
        }
    }

    /**
     * Uses the encrypted "sd_params" cache first. Without it, the router ids are fetched, and an
     * empty routerParams counts as failure. requestDeviceId writes that cache only after a
     * non-empty response.
     */
    public void fetchSdParams(final Callback callback) {
        final String sdParams = SecureStore.getDefaultInstance().getDecrypted("sd_params", null);
        if(sdParams != null) {
            requestDeviceId(sdParams, callback);
            return;
        }
        final RouterIdFetcher fetcher = new RouterIdFetcher();
        fetcher.fetchRouterIds(new ApiRequest.ResultListener() {

            @Override
            public void onSuccess() {
                if(!TextUtils.isEmpty(fetcher.routerParams)) {
                    requestDeviceId(fetcher.routerParams, callback);
                } else {
                    if (callback != null)
                        callback.onFailure();
                }
            }

            @Override
            public void onFailure(SdkException error) {
                if (callback != null)
                    callback.onFailure();
            }
        });
    }

    /**
     * A result whose flag is not set triggers a recursive retry. Starting from 0, that gives at
     * most four register calls before onFailure, and the count is reset either way. Unlike the
     * other methods, this one calls callback without a null check, so callers pass a non-null one.
     */
    public void registerChannels(final PushType pushType, final Callback callback) {
        if (client == null) {
            if (callback != null)
                callback.onFailure();
            return;
        }
        if (client != null) {

            MessagingModule.messagingApi
                    .register(client, buildRegistrationJson(pushType))
                    .setCallback(new com.zenrivio.csp.api.contract.Callback<RegisterMessagingResult>() {

                        @Override
                        public void onResult(
                                RegisterMessagingResult result) {
                            if (result.getFlag().isSet()) {
                                sendRetries = 0;
                                callback.onSuccess();
                            } else {
                                if(sendRetries < 3) {
                                    sendRetries++;
                                    registerChannels(pushType, callback);
                                }else {
                                    sendRetries = 0;
                                    callback.onFailure();
                                }
                            }

                        }
                    });
        }
    }

    /**
     * The receiver is registered before the client check, so it exists even when the call fails at
     * once. On a non-empty result, the routing params are cached and the service URLs are stored.
     * The callback then finishes either here or, when the routing id is still unknown, in
     * fetchRoutingId.
     */
    public void requestDeviceId(final String routingParams, final Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("application_id", "YOUR_CSP_APP_ID");
            body.put("device_id_callback", "com.zenrivio.shp.deviceId");
            body.put("op", "get");
            body.put("routing_params", routingParams);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }
        // The CSP sends a changed device id to the callback action named above, by local broadcast.
        if (deviceIdReceiver == null) {
            deviceIdReceiver = new CSPMessageReceiver();
            LocalBroadcastManager.getInstance(ShpSdk.getContext()).registerReceiver(deviceIdReceiver,
                    new IntentFilter("com.zenrivio.shp.deviceId"));
        }

        if (client == null) {
            if (callback != null)
                callback.onFailure();
            return;
        }
        if (client != null) {
            SdkInfoImpl.service.getAppInfo(client, body.toString())
                    .setCallback(new com.zenrivio.csp.api.contract.Callback<ClientIdData>() {

                                @Override
                                public void onResult(
                                        ClientIdData result) {
                                    Logger.logInfo("result " + result);
                                    if (result.getFlag().isSet()) {
                                        String getResp = result.getValue();
                                        if (TextUtils.isEmpty(getResp)) {
                                            if (callback != null) {
                                                callback.onFailure();
                                            }
                                        } else {
                                            SecureStore.getDefaultInstance().putEncrypted("sd_params", routingParams);
                                            registerServiceUrls(getResp);
                                            if (routingId == null) {
                                                fetchRoutingId(callback);
                                            } else if (callback != null) {
                                                callback.onSuccess();
                                            }

                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onFailure();
                                        }
                                    }

                                }
                            });
        }
    }

    /**
     * ut is the start time in seconds, for example 1700000000123 ms becomes "1700000000". The JSON
     * uses the same trailing-comma trim as buildRegistrationJson. With a null client nothing is
     * sent and no event is reported.
     */
    public void acknowledgeNotification(String cuid, final String messageId) {
        long aknTime = System.currentTimeMillis();
        final String ut =  String.valueOf(aknTime/1000L);
        try {
            String json = "{\"";
            json += "command_unique_id" + "\": \"" + cuid + "\",\"";
            json += "command_status" + "\": \"" + ChannelStatus.Completed + "\",\"";
            json = json.substring(0, json.lastIndexOf(","));
            json += "}";
            if (client != null) {
                MessagingModule.messagingApi
                        .update(client, json)
                        .setCallback(new com.zenrivio.csp.api.contract.Callback<UpdateMessagingResult>() {

                                    @Override
                                    public void onResult(
                                            UpdateMessagingResult result) {
                                        Logger.logError("Analytics CSP updateMessage() callback onResult "
                                                + result);
                                        // Updated before reporting, so the event carries this
                                        // result's time. It is in seconds, like ut.
                                        lastAckTime = System.currentTimeMillis()/1000L;
                                        String errCode = "";
                                        String out = (result.getFlag().isSet()? "Success" : "Failure");


                                        if(result.getFlag().isSet()){
                                            AnalyticsReporter.sendTimedEvent(ShpSdk.getContext(), "notification_ack_csp", "SDK","Notification", "Notification acknowledge to CSP",
                                                    new String[]{out,messageId,cuid,null,ut},null,"Push Notificaiton received", String.valueOf(lastAckTime),null,RouterManager.getInstance().activeRouter!=null ?RouterManager.getInstance().activeRouter.getAccountId() : null,null);

                                        }
                                        else {
                                            // Failure events add a sixth element holding the error
                                            // code, or "" when the result has no error info or
                                            // code.
                                            ErrorInfo info = result.getError();
                                            errCode = info != null && info.getErrorCode() != null ? String.valueOf(info.getErrorCode().getCode()) : "";

                                            AnalyticsReporter.sendTimedEvent(ShpSdk.getContext(), "notification_ack_csp", "SDK","Notification", "Notification acknowledge to CSP",
                                                    new String[]{out,messageId,cuid,null,ut,errCode},null,"Push Notificaiton received", String.valueOf(lastAckTime),null,RouterManager.getInstance().activeRouter!=null ?RouterManager.getInstance().activeRouter.getAccountId() : null,null);

                                        }
                                    }
                                });
            }
        } catch (Exception e) {
            // Any exception while building or sending the update is reported as a Failure event
            // that carries the exception message.
            AnalyticsReporter.sendTimedEvent(ShpSdk.getContext(), "notification_ack_csp", "SDK","Notification", "Notification acknowledge to CSP",
                    new String[]{"Failure",messageId,cuid,null,ut,"Exception while updating CSP :"+e.getMessage()},null,"Push Notificaiton received", String.valueOf(lastAckTime),null,RouterManager.getInstance().activeRouter!=null ?RouterManager.getInstance().activeRouter.getAccountId() : null,null);

        }
    }

    /**
     * Unregisters the app id. The result is ignored, and the method does nothing without a client.
     */
    public void unregisterAll() {
        if (client == null)
            return;
        if (client != null) {

            MessagingModule.messagingApi
                    .unregister(client,
                            "YOUR_CSP_APP_ID").setCallback(
                    new com.zenrivio.csp.api.contract.Callback<UnregisterMessagingResult>() {

                        @Override
                        public void onResult(
                                UnregisterMessagingResult result) {
                        }
                    });
        }
    }

    /**
     * An already connected client succeeds at once and leaves the retry count alone. Otherwise it
     * builds a client with FCM and GCM channels and starts connect(). The result arrives through
     * connectionListener, not here.
     */
    public void initializeClient(final Callback callback) {
        Logger.logError("initializeCSPClientSDK");
        if(client != null && client.isConnected()) {
            if(callback != null)
                callback.onSuccess();
            return;
        }

        // Written before every connect attempt, including the retries made by connectionListener.
        EnvConfig.writeEnvFile(ShpSdk.getContext(), "", true);
        pendingCallback = callback;
        try {

            if(initRetries < 3) {
                initRetries++;

                MessagingModule messagingModule = new MessagingModule.Builder(
                        ShpSdk.getContext())
                        .addChannel(FcmMessagingProvider.INSTANCE)
                        .addChannel(GcmMessagingProvider.INSTANCE)
                        .build();
                client = new ServiceClient.Builder(ShpSdk.getContext())
                        .addApi(SdkInfoImpl.instance).addApi(messagingModule)
                        .setListener(connectionListener).build();
                client.connect();
            } else {
                initRetries = 0;
                if(callback != null)
                    callback.onFailure();
            }

        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure();
            }
            Logger.logErrorException(e);
        }
    }

    /**
     * Null until fetchRoutingId succeeds.
     */
    public String getRoutingId() {
        return routingId;
    }

}
