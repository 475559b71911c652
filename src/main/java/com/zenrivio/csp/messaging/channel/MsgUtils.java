/*
 * Moves push messages between the device, a local push-provider app and the server. An incoming
 * message arrives as a Bundle or a map, is logged and stored in MessageStore, and then
 * sendAndAckPendingMessages runs. It sends every unsent stored message to the provider app by
 * local broadcast, falling back to an explicit broadcast to a registered receiver class. It then
 * acknowledges every unacked message to the server through MessagingClient and sets the ack task's
 * frequency from the outcome. Flush and ack frequencies are read from a policy with a one-day
 * default, and the helpers that change task frequencies look the task up in the TaskScheduler
 * first.
 */
package com.zenrivio.csp.messaging.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.common.CacheMode;
import com.zenrivio.csp.messaging.MessagingChannel;
import com.zenrivio.csp.messaging.MessagingModule;
import com.zenrivio.csp.messaging.core.config.MessagingConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class MsgUtils {

    /**
     * Gets the IntentFilter currently set for the given eventId for PushProvider communications
     * @param context
     * @param eventId Event Id of the interested message
     * @return String value of intentfilter 
     */
    private static String getIntentFilter(final Context context, final String eventId) {
    	// Only the first registered app id is consulted. The result is null when no app is
    	// registered or no filter is stored, and "" when the filter was blanked out, and
    	// sendMessageToPP treats these two cases separately.
    	RegistrationStore rs = new RegistrationStore(context);
        String intentFilter = null;

        ArrayList<String> apps = rs.getAppIds();
        if (apps == null || apps.isEmpty()) {
            LogHub.error("MsgUtils", "GetIntent(): 0 apps registered");
            return null;
        }

        String appId = apps.get(0);
        intentFilter = rs.getIntentFilter(appId, eventId);
        return intentFilter;
    }

    /**
     * Gets the uniqueID from json
     * @param message string
     * @return String value of unique id 
     */
    public static String extractUniqueId(final String message) {
    	// Any exception from parsing or from a missing key yields "", so callers can test isEmpty
    	// instead of catching.
    	String uniqueId = "";
        try {
            JSONObject jsonObj = new JSONObject(message);
            uniqueId = jsonObj.getString("command_unique_id");
        } catch(Exception e) {
            LogHub.error("MsgUtils", "Exception in extractUniqueIdFromMessage()" + e.getMessage());
            uniqueId = "";
        }
        return uniqueId;
    }

    /**
     * Adds the command status to the message
     * @param message String message
     * @param status status string
     * @return String value of Message
     */
    public static String addCommandStatus(final String message, final String status) throws JSONException{
    	// Throws JSONException for text that is not a JSON object; put replaces any command_status
    	// already in the message.
    	JSONObject jsonObj = new JSONObject(message);
    	jsonObj.put("command_status", status);
        return jsonObj.toString();
    }

    public static void updateChannelTask(final Context context) {
    	final TaskScheduler scheduler = TaskScheduler.getInstance(context);
    	ChannelTask task = (ChannelTask) scheduler.findTask(TaskType.CHANNEL_TASK);
    	if(task != null) {
    		// Converting 5 seconds to seconds gives 5, so the channel task's retry frequency
    		// becomes 5. The scheduler is only notified when a channel task is registered.
    		task.setRetryFrequency(TimeUnit.SECONDS.convert(5L, TimeUnit.SECONDS));
    		scheduler.onNetworkChanged(context);
    	}
    }

    public static void updateMessageFlushFrequency(final Context context, long flushFrequency) {
    	final TaskScheduler scheduler = TaskScheduler.getInstance(context);
    	// When no flush task is registered the new frequency is dropped, because it is only ever
    	// stored on the task.
    	MessageFlushTask task = (MessageFlushTask) scheduler.findTask(TaskType.MESSAGE_FLUSH_TASK);
    	if(task != null) {
    		LogHub.debug("MsgUtils", "update message flush task frequency & notify scheduler");
    		// This writes MessageFlushTask's static field, so every flush task instance reports
    		// the new interval.
    		task.setFrequency(flushFrequency);
    		TaskScheduler.getInstance(context).onNetworkChanged(context);
    	}
    }

    /**
     * With notifyScheduler false the frequency is stored but the scheduler is not told, so it
     * takes effect whenever the scheduler next reads the interval.
     */
    public static void updateMessageAckFrequency(final Context context, long ackFrequency, boolean notifyScheduler) {
    	final TaskScheduler scheduler = TaskScheduler.getInstance(context);
    	MessageAckTask task = (MessageAckTask) scheduler.findTask(TaskType.MESSAGE_ACK_TASK);
    	if(task != null) {
    		LogHub.debug("MsgUtils", "update message ack task frequency & notify scheduler");
    		task.setRetryFrequency(ackFrequency);
    		if(notifyScheduler)
    			TaskScheduler.getInstance(context).onNetworkChanged(context);
    	}
    }

    private static void sendExplicitBroadcast(final Context context, final String clsName, final Intent intent) {
	// Now we can send a broadcast to the final receiver in this app
    	Intent outIntent = new Intent(intent);
	// The copy is aimed by class name at a component in this app's own package, so it reaches that
	// receiver even without a matching local registration.
	outIntent.setComponent(new ComponentName(context.getPackageName(), clsName));
	context.sendBroadcast(outIntent);
}

	/**
	 * Called on receiving the message from the system
	 * @param context	Application context
	 * @param from		Notification from
	 * @param data		Data to process
	 * @param channel	channel identifier
	 */
	public static void handleMessage(final Context context, final String from, final Bundle data, final String channel){
		// Only a null from or null data is rejected here. A bundle without "Message" passes a null
		// message on, and onMessageReceived stops on that.
		if (from == null || data == null) {
			LogHub.error("MsgUtils", "handleMessage - from or remoteData null");
			return;
		}	

		// Extract message from the push message received
		String message = data.getString("Message");        
		onMessageReceived(context, message, channel);
	}

	/**
	 * Called on receiving the message as a data map from the configured push notification method
	 * @param data		map to process
	 * @param channel 	channel identifier
	 */
	public static void handleMessageData(final Context context, final Map<String, String> data, final String channel){
		// Unlike handleMessage, a null or empty map returns silently; a map without "Message"
		// passes null on, and onMessageReceived stops on that.
		if(data == null || data.isEmpty())
			return;
		String message = data.get("Message");
		onMessageReceived(context, message, channel);
	}

	/**
	 * Synchronized on the class, so two deliveries or a delivery and a task run cannot interleave
	 * their send and ack passes over the same store.
	 */
	public static synchronized void sendAndAckPendingMessages(final Context context, final String channel, boolean notifyTaskScheduler) {
		final MessageStore ms = new MessageStore(context);
		
		//Phase 1: Send all messages that are not yet sent to ppl
		java.util.List<String> unsentMessages = ms.getUnsentMessages();
		// A message whose send fails keeps its unsent status and is tried again on the next call;
		// status updates identify the message by its full text.
		for(String message: unsentMessages) {
			if (MsgUtils.sendMessageToPP(context, message, channel)) {
				ms.updateSendStatus(message, true);
			}
			else {
				// if we fail to send - we can safely proceed
				LogHub.error("MsgUtils", "sendAndAckPendingMessages() Failed to send message to PP");
			}
		}

		//Phase 2: Ack all messages that are not yet acknowledged
		boolean atleastOneAckReported = true;
		java.util.List<String> unackedMessages = ms.getUnackedMessages();
		for(String message: unackedMessages) {
	    	if(MsgUtils.ackMessage(context, message, ChannelStatus.Acknowledged.toString())){
	    		ms.updateAckStatus(message, true);
	    	}
	    	else {
	    		// A single failed ack is enough to keep the retry frequency in place for the whole
	    		// batch.
	    		atleastOneAckReported = false;
	    		LogHub.info("MsgUtils", "sendAndAckPendingMessages() Could not perform ack call");
	    	}
		}

		// With no unacked messages the loop never runs and the flag stays true, so the frequency
		// is reset to -1. Otherwise it is set from the policy, which defaults to 86400 seconds.
		if(atleastOneAckReported) {
			//every ack succeeded - reset the message ack task frequency
			MsgUtils.updateMessageAckFrequency(context, -1L, notifyTaskScheduler);
		}
		else {
	        //Update the ack frequency for task only
			MsgUtils.updateMessageAckFrequency(context, MsgUtils.getMessageAckFrequency(context), notifyTaskScheduler);
		}
	}

	public static boolean isMessagingReady() {
		// The result is the channel's requiresRegistration value, and false when no channel is
		// set.
		MessagingChannel lsChannel = MessagingModule.getLsChannel();
	    if (lsChannel != null) {
	    	return lsChannel.requiresRegistration();
	    }
	    return false;
	}
	
	/**
     * Sends the incoming message directly to push provider app 
     * @param message - the message data received
     * @param channel channel identifier
     * @return whether the message has been delivered successfully
     */
    public static boolean sendMessageToPP(final Context context, final String message, final String channel) {
    	
		if (context == null) {
			LogHub.error("MsgUtils", "context is null");
			return false;
		}

        HashMap<String, String> additionalInfo = new HashMap<String, String>();
        // For example, channel "x" and application_id "A1" give "Channel=x&applicationId=A1";
        // without an app id only "Channel=x" is sent.
        String tagChannel = "Channel=" + channel;
        String tagAppId = MsgUtils.extractAppId(message);
        if (tagAppId != null && !tagAppId.isEmpty()) {
        	tagChannel += "&applicationId=" + tagAppId;
        }
        additionalInfo.put("additionalinfo", tagChannel);
        
        String logRefId = MsgUtils.extractUniqueId(message);
        if(logRefId != null && !logRefId.isEmpty()) {
	        additionalInfo.put("logrefid", logRefId);
        }

        String intentFilter;
        String eventId;
        try {
            eventId = MsgUtils.extractCommandType(message);
            // extractCommandType throws when the message is not JSON or lacks command_type, so the
            // intent filter is looked up only for a valid command type.
            intentFilter = MsgUtils.getIntentFilter(context, eventId);
            
        } catch (JSONException e) {
            additionalInfo.put("responsecontext", "Failed to send message,failed to extract Event Id - Command Type from : " + message);
            CloudEventLogger.getInstance(context).logTracking("MsgUtils", "#Error:Sending message to PP failed", "Message Tracking", additionalInfo);
            return false;
        }

        if (intentFilter == null) {
            additionalInfo.put("responsecontext", "Failed to send message to PP as intentFilter is null");
            CloudEventLogger.getInstance(context).logTracking("MsgUtils", "#Error:Sending message to PP failed", "Message Tracking", additionalInfo);
            return false;
        }

        if ("".equals(intentFilter)) {
            additionalInfo.put("responsecontext", "Failed to send message to PP as intentFilter has been blanked out (normal if you unregistered) or if register was not done with event id :" + eventId);
            CloudEventLogger.getInstance(context).logTracking("MsgUtils", "#Error:Sending message to PP failed", "Message Tracking", additionalInfo);
            return false;
        }

      	// Forward the message to PP via local broadcast
        Intent pushMessageIntent = new Intent(intentFilter);
        pushMessageIntent.putExtra("channel", channel);
        pushMessageIntent.putExtra("message", message);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // LocalBroadcastManager returns false when no registered receiver matched the action, and
        // that is the case that triggers the explicit-broadcast fallback.
        boolean localBroadcastSuccess = lbm.sendBroadcast(pushMessageIntent);
        
        String loggingMessage = "#PushmsgSent:Sent message to PP";
        if(localBroadcastSuccess) {
            CloudEventLogger.getInstance(context).logTracking("MsgUtils", loggingMessage, "Message Tracking", additionalInfo);

        	return true;
        }
        else {
    		// The receiver class is looked up with the same command type, again for the first
    		// registered app only.
    		String classNameToReceiveMessage = MsgUtils.getCallbackReceiverName(context, eventId);
        	if (StringUtils.isNotEmpty(classNameToReceiveMessage)) {
        		// Sending message to the registered receiver as explicit broadcast
        		sendExplicitBroadcast(context, classNameToReceiveMessage, pushMessageIntent);
                LogHub.debug("MsgUtils", "Sending message to PP via explicit broadcast");
            	loggingMessage = "#PushmsgSent:Broadcasted message to PP via explicit receiver";
        	}
        	else {
			    // we can do nothing. Returning unsuccessful
        		LogHub.error("MsgUtils", "Error:Localbroadcast failed and receiver class name does not exist");
	            additionalInfo.put("responsecontext", "local receiver not registered and receiver class name does not exist");
	            CloudEventLogger.getInstance(context).logTracking("MsgUtils", "#Error:Not valid receiver class name", "Message Tracking", additionalInfo);
        		return false;
        	}
            // The explicit path reports success once the broadcast is sent, because sendBroadcast
            // gives no delivery result.
            CloudEventLogger.getInstance(context).logTracking("MsgUtils", loggingMessage, "Message Tracking", additionalInfo);
        	return true;
        }
    }

    private static String getCallbackReceiverName(final Context context, final String eventId) {
    	RegistrationStore rs = new RegistrationStore(context);
        String clsName = null;

        ArrayList<String> apps = rs.getAppIds();
        if (apps == null || apps.isEmpty()) {
            LogHub.error("MsgUtils", "getCallbackReceiverName(): 0 apps registered");
            return null;
        }
        
        String appId = apps.get(0);
        clsName = rs.getReceiverClassName(appId, eventId);
        return clsName;
    }

    /**
     * The default of 1 day converts to 86400 seconds. A policy value replaces it only when greater
     * than zero, and a missing result or policy keeps the default.
     */
    public static long getMessageFlushFrequency(Context context) {
		long flushFrequency = TimeUnit.SECONDS.convert(1L, TimeUnit.DAYS);
        PolicyClient pClient = new PolicyClient(context, true);
        PolicyResult pResult = pClient.getSerializedPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858", CacheMode.cacheServerThenDefault);
        if(pResult != null && pResult.getPolicy() != null) {
            long policyFrequency = pResult.getPolicy().getSettings().getMessageFlushFrequency();
            if(policyFrequency > 0) {
            	flushFrequency = policyFrequency;
            }
        }
        return flushFrequency;
    }

    /**
     * Gets the application id from json
     * @param message string
     * @return String value of application id
     */
    public static String extractAppId(final String message) {
    	// Same fallback as extractUniqueId: any parse or lookup failure gives "".
    	String appId = "";
        try {
            JSONObject jsonObj = new JSONObject(message);
            appId = jsonObj.getString("application_id");
        } catch(Exception e) {
            LogHub.error("MsgUtils", "Exception in extractAppIdFromMessage()" + e.getMessage());
            appId = "";
        }
        return appId;
    }

	/**
	 * Stores the received message, then sends and acknowledges the pending messages
	 * @param context	Application context
	 * @param message	message received
	 * @param channel	channel identifier
	 */
	public static void onMessageReceived(final Context context, final String message, final String channel) {
		if (message == null) {
			LogHub.error("MsgUtils", "onMessageReceived() message is null");
			return;
		}
		// The database setup runs on demand here because a push can arrive before the rest of the
		// module has initialised it.
		if (!CspSetup.dbReady) {
			CspSetup.initialize(context);
		}

        HashMap<String, String> additionalInfo = new HashMap<String, String>();
        String tagChannel = "Channel=" + channel;
        String tagAppId = MsgUtils.extractAppId(message);
        if (tagAppId != null && !tagAppId.isEmpty()) {
        	tagChannel += "&applicationId=" + tagAppId;
        }
        additionalInfo.put("additionalinfo", tagChannel);

        String logRefId = MsgUtils.extractUniqueId(message);
        if(logRefId != null && !logRefId.isEmpty()) {
	        additionalInfo.put("logrefid", logRefId);
        }
        // The whole message is logged as the response context so the received payload can be
        // traced.
        additionalInfo.put("responsecontext", message);
        CloudEventLogger.getInstance(context).logTracking("MsgUtils", "#PushmsgRecieved:onMessageReceived() - handle message - ", "Message Tracking", additionalInfo);

		// The message is stored before the send pass, so if forwarding or acking fails it stays
		// pending and is retried by later calls.
		new MessageStore(context).storeMessage(message);
		sendAndAckPendingMessages(context, channel, true);
	}

    public static long getMessageAckFrequency(Context context) {
		// Same lookup as getMessageFlushFrequency but reads the ack setting; the one-day default
		// is 86400 seconds.
		long retryFrequency = TimeUnit.SECONDS.convert(1L, TimeUnit.DAYS);
		PolicyClient pClient = new PolicyClient(context, true);
        PolicyResult pResult = pClient.getSerializedPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858", CacheMode.cacheServerThenDefault);
        if(pResult != null && pResult.getPolicy() != null) {
            long policyFrequency = pResult.getPolicy().getSettings().getMessageAckFrequency();
            if(policyFrequency > 0) {
            	retryFrequency = policyFrequency;
            }
        }
        return retryFrequency;
    }

    /**
     * Throws JSONException when the message is not a JSON object or has no command_type.
     */
    public static String extractCommandType(final String message) throws JSONException {
        JSONObject jsonObj = new JSONObject(message);
        return jsonObj.getString("command_type");
    }

    public static boolean ackMessage(final Context context, final String message, final String messageStatus){

        LogHub.debug("MsgUtils", "ackMessage called: " + message);
		if (context == null) {
			LogHub.error("MsgUtils", "context is null");
			return false;
		}
    	
    	// ret stays false unless the server call runs and succeeds, and jsonStr stays "" when the
    	// ack body cannot be built.
    	boolean ret = false;
	    String jsonStr = "";
        HashMap<String, String> additionalInfo = new HashMap<String, String>();
        String tagAppId = MsgUtils.extractAppId(message);
        if (tagAppId != null && !tagAppId.isEmpty()) {
        	additionalInfo.put("additionalinfo", "applicationId=" + tagAppId);
        }
        String logRefId = MsgUtils.extractUniqueId(message);
        if (logRefId != null && !logRefId.isEmpty()) {
	        additionalInfo.put("logrefid", logRefId);
        }

	    try {
	    	//Add the status also along with the message to send an ack to server
	    	jsonStr = MsgUtils.addCommandStatus (message, messageStatus);
	    }
		catch (JSONException e) {
            additionalInfo.put("responsecontext", "Could not build ack message, json exception for : " + message);
            CloudEventLogger.getInstance(context).logTracking("MsgUtils", "#Error:Message is not acknowledged", "Message Tracking", additionalInfo);
	    }
	    catch (NullPointerException e) {
            additionalInfo.put("responsecontext", "Could not build ack message, nullpointer exception for : " + message);
            CloudEventLogger.getInstance(context).logTracking("MsgUtils", "#Error:Message is not acknowledged", "Message Tracking", additionalInfo);
	    }

        // An empty jsonStr means building failed, so the server is not called and the result is
        // false.
        if(!"".equals(jsonStr)){
			ret = MessagingClient.getInstance(context).updateMessagingEvent(jsonStr, true);
	    }

		String loggingMessage = "#PushmsgAck:Message is acknowledged";
		if(!ret)
	    	loggingMessage = "#Error:Message is not acknowledged";

        // After a build failure this logs a second error event on top of the one logged in the
        // catch block.
        CloudEventLogger.getInstance(context).logTracking("MsgUtils", loggingMessage,  "Message Tracking", additionalInfo);

        return ret;
    }
    
    public static boolean isSupportedCommand(String commandType){
    	// Lower-casing with Locale.ENGLISH keeps the match independent of the device locale;
    	// commandType must not be null.
    	if(MessagingConfig.supportedProviders.contains(commandType.toLowerCase(Locale.ENGLISH)))
    		return true;
    	return false;
    }    	
}
