/*
 * Implements the register, unregister and event-update calls for push messaging. The async methods
 * post work to a shared executor, run their synchronous counterparts, and hand the filled result
 * object to CspCore.deliverResult. Registration stores the request and starts the channel handler.
 * It then gathers tokens for the requested channel and every other channel of the app and sends
 * them in one ChannelUpdater call. Unregistration stops the matching handlers and resends tokens
 * for the channels that remain. Tokens come from fetchChannelToken, which records each outcome in
 * RegistrationStore and falls back to the last stored token.
 */
package com.zenrivio.csp.messaging.channel;

import android.content.Context;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.TelemetryLogger;
import com.zenrivio.csp.internal.base.executor.WorkerExecutor;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.messaging.MessagingChannel;
import com.zenrivio.csp.messaging.MessagingModule;
import com.zenrivio.csp.messaging.callback.RegisterMessagingResult;
import com.zenrivio.csp.messaging.callback.UnregisterMessagingResult;
import com.zenrivio.csp.messaging.callback.UpdateMessagingResult;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class MessagingClient extends BaseModel
{
    private static final String logTag = MessagingClient.class.getSimpleName();

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile MessagingClient instance;
    private static ThreadPoolExecutor executor;

    /**
     * Static and set only by the constructor, so the context from the first getInstance call is
     * used for the life of the singleton and later ctx arguments are ignored.
     */
    private static Context context;

    private MessagingClient(Context context)
    {
        MessagingClient.context = context;
        name = "msgapi";
        type = "messaging";
    }

    /**
     * The executor and the instance are created together inside the class lock, so postTask finds
     * a non-null executor once an instance exists.
     */
    public static MessagingClient getInstance(Context ctx)
    {
        if(instance == null)
        {
            synchronized(MessagingClient.class)
            {
                if(instance == null)
                {
                    executor = WorkerExecutor.createExecutor(10, "SDK API Thread Pool");
                    instance = new MessagingClient(ctx);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when channel is null, or when no token could be obtained and none was stored
     * earlier. The outcome of each attempt, even a null token, is written to the registration
     * store before any fallback.
     */
    private String fetchChannelToken(RegistrationRequest request, MessagingChannel channel)
    {
        if(null == channel)
        {
            return null;
        }
        final String channelName = request.getChannels();
        final String appId = request.getAppId();

        // Token Key Payload
        HashMap<String, String> tokenKeyPayload = null;
        
        // The LS channel builds its payload from the request's app id and timeout instead of from
        // stored keys.
        if(request.getChannels().equalsIgnoreCase("LS")){
        	tokenKeyPayload = new HashMap<>();
        	tokenKeyPayload.put("appid", request.getAppId());
        	tokenKeyPayload.put("timeout", request.getTimeout());	
        }
        // Without an LS payload, use the stored channel keys
        if(null == tokenKeyPayload)
        {
            // ChannelKeysClient fetches keys for this app and channel using the channel store's
            // settings and ids. A null result leaves the token null.
            tokenKeyPayload = new ChannelKeysClient(MessagingClient.context).getChannelKeys(appId,
                    channelName, channel.getStore().getChannelSettings(context),
                    channel.getStore().getChannelIds());
        }

        String token = null; // null flags that no token could be obtained

        if(null != tokenKeyPayload)
        {
        	// An LS channel that requires registration gets an empty token, which then triggers
        	// the fallback to a stored token below.
        	if(request.getChannels().equalsIgnoreCase("LS") && channel.requiresRegistration()){
        		token = "";
        	}else{
                token = channel.buildRegistrationPayload(context,tokenKeyPayload);
        	}
        }

        // Store the result of the token request
        final RegistrationStore store = new RegistrationStore(context);
        store.updateToken(request.getChannels().toUpperCase(), token, request.getAppId());

        // If new token key payload call didn't succeed, fetch token from previous calls, in case it
        // exists for this appId/channelName combination
        if(!StringUtils.isNotEmpty(token))
        {
            // Example: a failed refresh leaves "" or null here; if an earlier run stored "abc" for
            // this app and channel, "abc" is returned instead.
            final String oldToken = store.getToken(appId, channelName);
            if(StringUtils.isNotEmpty(oldToken))
            {
                return oldToken;
            }
        }

        return token;
    }

    /**
     * If the executor is missing or shut down, the task is dropped with only a log entry, so the
     * result for an async call posted here is not delivered.
     */
    private void postTask(final Runnable runnable)
    {
        if(null != executor && !executor.isShutdown())
        {
            executor.submit(runnable);
        }
        else
        {
            LogHub.error(logTag, "Executor service is null or not started");
        }
    }

    /**
     * Throws ApiException when no handler exists for the channel, the handler fails to start, or
     * no token can be obtained. Otherwise it returns the ChannelUpdater result.
     */
    private boolean registerChannels(RegistrationRequest request) throws ApiException
    {
        MessagingChannel channel = getChannelHandler(request.getChannels());

        if(null == channel)
        {
            ErrorResult errorResult = CspCore.buildRegistration(ErrorCode.CLIENTAPI,
                    "RegisterMessaging() - Channel handler is null for channel :"
                            + request.getChannels());

            throw new ApiException("RegisterMessaging() failed", errorResult);
        }

        if(!channel.start(context))
        {
            final ErrorResult errorResult = channel.getErrorResult();

            throw new ApiException("RegisterMessaging() unable to proceed", errorResult);
        }

        final String token = fetchChannelToken(request, channel);

        if(null == token)
        {
            throw new ApiException("RegisterMessaging() token is null or empty", channel.getErrorResult());
        }

        HashMap<String, String> tokenMap = new HashMap<String,String>();

        // The requested channel is keyed in upper case, while the other channels keep the names
        // stored for the app. A channel whose token is null is left out of the map.
        tokenMap.put(request.getChannels().toUpperCase(), token);

        List<String> channelNames = getChannelNames(request.getAppId());

        // Also fetch tokens for the app's other channels
        if(null != channelNames)
        {
            for(String otherChannelName : channelNames)
            {
                if(!otherChannelName.equalsIgnoreCase(request.getChannels()))
                {
                    RegistrationRequest otherRequest = new RegistrationRequest();
                    otherRequest.setAppId(request.getAppId());
                    otherRequest.setChannels(otherChannelName);

                    // getChannelHandler returns null for an unknown name, and fetchChannelToken
                    // then returns null at once, so such channels are skipped.
                    String otherToken = fetchChannelToken(otherRequest, getChannelHandler(otherChannelName));

                    if(null !=  otherToken)
                    {
                        tokenMap.put(otherChannelName, otherToken);
                    }
                }
            }
        }

        ChannelUpdater updater = new ChannelUpdater(context);

        boolean result = updater.updateChannelInfo(tokenMap);

        if(!result)
        {
            // A failed server update undoes the handler registration for the requested channel
            // only.
            channel.unregister(context, request.getAppId());
        }

        return result;
    }

    /**
     * A null inputChannelName unregisters every channel of the app; otherwise only the channel
     * that matches ignoring case. Returns false when the app has no channels or none matched. ret
     * holds only the most recent handler result, so a failure on the last channel attempted also
     * returns false.
     */
    private boolean unregisterChannels(String appId, boolean optOutChannel, String inputChannelName)
    {
        List<String> channelNames = getChannelNames(appId);

        boolean ret = false;

        if(null != channelNames)
        {
            if(channelNames.isEmpty())
            {   // No channels registered for this app
                return ret;
            }

            for(String channelName : channelNames)
            {
                if(null == inputChannelName || channelName.equalsIgnoreCase(inputChannelName))
                {
                    LogHub.debug(logTag, "unregistering channel: " + channelName +
                            " in app" + appId + " from messaging.");

                    final MessagingChannel channel = getChannelHandler(channelName);

                    if(null != channel)
                    {
                        ret = channel.unregister(context, appId);

                        LogHub.debug(logTag, "unregister status for channel: " + channelName +
                                " in app" + appId+ " from messaging is." + ret);
                    }
                }
            }

            if(ret)
            {
                // Flushing stops (frequency -1) when all channels were targeted or the app had
                // just one channel. For example, unregistering "FCM" from an app with FCM and LS
                // keeps the schedule running.
                if (inputChannelName == null || channelNames.size() == 1) {
                    // Stop the message flush schedule
                    MsgUtils.updateMessageFlushFrequency(context,
                            -1L);
                }

            }

            // The channel list is read again after unregistering, so the token map sent below
            // covers only channels still registered. An empty map sends nothing.
            channelNames = getChannelNames(appId);

            HashMap<String, String> tokenMap = new HashMap<String,String>();

            if(null != channelNames)
            {
                tokenMap = buildTokenMap(appId, channelNames);
            }

            if(null != tokenMap && !tokenMap.isEmpty())
            {
                ChannelUpdater updater = new ChannelUpdater(context);
                updater.updateChannelInfo(tokenMap);
            }
        }

        return ret;
    }

    /**
     * Matches after trimming and ignoring case, so " fcm " selects the FCM channel and any other
     * name yields null. A null name throws NullPointerException from trim.
     */
    private MessagingChannel getChannelHandler(String channelName)
    {
        MessagingChannel channelObj = null;

        if(channelName.trim().equalsIgnoreCase("GCM"))
        {
            channelObj = MessagingModule.getGcmChannel();
        }
        else if(channelName.trim().equalsIgnoreCase("FCM"))
        {
            channelObj = MessagingModule.getFcmChannel();
        }
        else if(channelName.trim().equalsIgnoreCase("LS"))
        {
            channelObj = MessagingModule.getLsChannel();
        }
        else if(channelName.trim().equalsIgnoreCase("BAIDU"))
        {
            channelObj = MessagingModule.getBaiduChannel();
        }

        return channelObj;
    }

    /**
     * Runs on the executor, so registerMessaging continues without waiting for the pending-data
     * fetch.
     */
    private void syncMessagingInfo() {
        postTask(new Runnable() {
            @Override
            public void run() {
                BaseModel model = new BaseModel();
                model.setType("messaging");
                model.setName("msgapi");
                PendingCommandsClient pendingCommandsClient = PendingCommandsClient.getInstance(context);
                pendingCommandsClient.doGetPendingData(MsgUtils.isMessagingReady(), false,model);
            }
        });
    }


    private List<String> getChannelNames(String appid)
    {
        RegistrationStore store = new RegistrationStore(context);
        List<String> channels = store.getChannelNames(appid);

        return channels;
    }

    /**
     * Channels without a handler or without any token are omitted, and keys keep the caller's
     * spelling of each channel name. Each fetch also updates the stored token as a side effect.
     */
    public HashMap<String, String> buildTokenMap(String appId, List<String> channels)
    {
        // Get New token
        HashMap<String, String> tokenMap = new HashMap<String, String>();

        for(String channelName : channels)
        {
            MessagingChannel channel = getChannelHandler(channelName);

            if(null != channel)
            {
                RegistrationRequest request = new RegistrationRequest();
                request.setAppId(appId);
                request.setChannels(channelName);

                String token = fetchChannelToken(request,channel);

                if(null != token)
                {
                    tokenMap.put(channelName, token);
                }
            }
        }
        return tokenMap;
    }

    /**
     * A blank regInfo fails at once with INVALID_INPUT and a tracking event. Otherwise the error
     * from an ApiException is copied to the result, and a false result that has no error gets
     * UNKNOWN.
     */
    public void registerMessagingAsync(final String regInfo, final RegisterMessagingResult ml){

        this.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                if (!StringUtils.isNotEmpty(regInfo)) {
                    ml.setError(CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input"));
                    ml.setFlag(false);
                    ml.setNotifyOnResult(true);
                    HashMap<String, String> contextMap = new HashMap<String, String>();
                    contextMap.put("responsecontext", "Failed to register messaging, invalid input provided.");
                    CloudEventLogger.getInstance(context).logTracking(logTag, "#Error:RegisterMessaging Failed", "Message Tracking", contextMap);
                } else {
                    boolean result = false;
                    try {
                        result = registerMessaging(regInfo);
                    } catch (ApiException apiException) {
                        LogHub.error(logTag, apiException.getMessage());
                        if(apiException.getResult() != null) {
                            ml.setError(apiException.getResult());
                        }
                    }
                    if(!result && ml.getError() == null) {
                    	ml.setError(CspCore.buildRegistration(ErrorCode.UNKNOWN, "Unknown error occurred while registering message"));
                    }
                    ml.setFlag(result);
                    ml.setNotifyOnResult(true);
                }

                // Both the invalid-input branch and the normal branch reach this delivery.
                CspCore.getInstance(context).deliverResult(ml);
            }

        });
    }
    
    /**
     * appId is checked with CspSetup.isValidName. Passing a null channel name unregisters all of
     * the app's channels.
     */
    public void unregisterMessagingAsync(final String appId, final UnregisterMessagingResult mu){

        this.postTask(new Runnable()
        {
            @Override
            public void run()
            {
            	if(!CspSetup.isValidName(appId)){
                    mu.setError(CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input"));
                    mu.setFlag(false);               		
            	}else{

                    boolean initRet = unregisterMessaging(appId, null);

                    if(!initRet) {
                        mu.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, "API Failed"));
                    }

                	mu.setFlag(initRet);
            	}

            	mu.setNotifyOnResult(true);

                CspCore.getInstance(context).deliverResult(mu);
            }
        });
    }
    
    /**
     * The event is sent with a reply requested (ansReqd true), and a false send yields a CLIENTAPI
     * error.
     */
    public void updateMessagingEventAsync(final String szEvent, final UpdateMessagingResult msc){

        this.postTask(new Runnable()
        {
            @Override
            public void run()
            {
            	if (!StringUtils.isNotEmpty(szEvent)) {
            		
                    msc.setError(CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input"));
                    msc.setFlag(false);
                    
            	} else {
                    boolean initRet = updateMessagingEvent(szEvent, true);
                    
                    if(!initRet) {
                        msc.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, "API Failed"));
                    }
                    
                    msc.setFlag(initRet);
            	}
            	msc.setNotifyOnResult(true);

                CspCore.getInstance(context).deliverResult(msc);
            }
        });
    }

    /**
     * The request is parsed and stored before any channel work, so a registration record exists
     * even if registerChannels later fails or throws. Exceptions propagate to the caller, and the
     * telemetry logger is flushed in every case.
     */
    public boolean registerMessaging(String regInfo) throws ApiException
    {
        boolean success = true;

        TelemetryLogger objLogger = new TelemetryLogger();

        try
        {
            RegistrationRequest request = new RegistrationRequest();
            HashMap<String, String> contextMap = new HashMap<String, String>();

            if(!request.parseRequest(regInfo))
            {
                LogHub.error(logTag, "RegisterMessaging() loading regInfo json failed.");

                contextMap = new HashMap<String, String>();
                contextMap.put("responsecontext", "Failed to register messaging, loading regInfo json failed.");
                CloudEventLogger.getInstance(context).logTracking(logTag, "#Error:RegisterMessaging Failed", "Message Tracking", contextMap);

                ErrorResult errorResult = CspCore.buildRegistration(ErrorCode.INVALID_INPUT,
                        "Invalid regInfo JSON =" + regInfo);

                throw new ApiException("Invalid regInfo JSON", errorResult);
            }

            objLogger.setFields(request.getAppId(), type, name, "CSPMessagingClientImpl.RegisterMessagingSync");
            objLogger.addMetric("CSPMessagingClientImpl.RegisterMessagingSync", regInfo.length());

            RegistrationStore store = new RegistrationStore(context);

            if(!store.storeRegistration(request))
            {
                LogHub.error(logTag, "RegisterMessaging() - CSP storing registration info failed.");

                contextMap = new HashMap<String, String>();
                contextMap.put("responsecontext", "Failed to register messaging, CSP storing registration info failed.");
                CloudEventLogger.getInstance(context).logTracking(logTag, "#Error:RegisterMessaging Failed", "Message Tracking", contextMap);

                ErrorResult errorResult = CspCore.buildRegistration(ErrorCode.CLIENTAPI,
                        "RegisterMessaging() - CSP storing registration info failed.");

                throw new ApiException("CSP storing registration info failed", errorResult);
            }

            // Posted to the executor before channel registration, so it runs alongside it.
            syncMessagingInfo();

            success = registerChannels(request);

            if(success)
            {
                // Update Scheduler
                MsgUtils.updateMessageFlushFrequency(context, MsgUtils.getMessageFlushFrequency(context));
            }
            else
            {
                contextMap = new HashMap<String, String>();
                contextMap.put("responsecontext", "Failed to register messaging: API Failed.");
                CloudEventLogger.getInstance(context).logTracking(logTag, "#Error:RegisterMessaging Failed", "Message Tracking", contextMap);
            }

            objLogger.setSuccess(success);
        }
        finally
        {
            objLogger.flush();
        }

        return success;
    }

    /**
     * Telemetry wrapper around unregisterChannels. Success is recorded only when unregistration
     * returns true, and the logger is flushed either way.
     */
    public boolean unregisterMessaging(String appId, String channelName)
    {
        boolean success = false;

        //Start the time monitoring ---
        TelemetryLogger objLogger = new TelemetryLogger();

        try
        {
            objLogger.setFields(appId, type, name, "CSPMessagingClientImpl.UnregisterMessagingSync");
            objLogger.addMetric("CSPMessagingClientImpl.UnregisterMessagingSync", 0L);

            success = unregisterChannels(appId, false, channelName);

            if(success)
            {
                objLogger.setSuccess(true);
            }
        }
        finally
        {
            objLogger.flush();
        }

        return success;
    }

    /**
     * Returns false without sending when szEvent is null or empty; otherwise it returns what
     * UpdateMessageSender.sendUpdate reports. Telemetry fields are set only for a non-empty event,
     * but flush runs on both paths.
     */
    public boolean updateMessagingEvent(String szEvent, boolean ansReqd) {

        //Start the time monitoring ---
        TelemetryLogger eLogger = new TelemetryLogger();

        try
        {
            if (null != szEvent && !szEvent.isEmpty()) {

                eLogger.setFields("YOUR_CSP_APP_ID", type, name, "CSPMessagingClientImpl.UpdateMessagingEventSync");

                eLogger.addMetric("CSPMessagingClientImpl.UpdateMessagingEventSync", szEvent.length());

                UpdateMessageSender ums = new UpdateMessageSender(context);

                boolean success = ums.sendUpdate(szEvent, ansReqd);

                eLogger.setSuccess(success);

                return success;
            }

            LogHub.error(logTag, "szEvent: empty.");
        }
        finally
        {
            eLogger.flush();
        }

        return false;
    }

}
