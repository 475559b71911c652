/*
 * Fetches commands queued for this device on the command-tracker service and hands each one to
 * MsgUtils. doGetPendingData builds the pending-commands URL from the device's client id and the
 * discovered endpoint, and getPendingCommands does the GET and parses the body.
 * processPendingResponse checks next_call_on, dispatches each non-empty command, and fetches again
 * at once when more_commands is true. Otherwise it may reschedule the PENDING_COMMANDS_TASK. A
 * single shared instance keeps the Context it was created with and the lastError of the latest
 * call.
 */
package com.zenrivio.csp.messaging.channel;

import android.content.Context;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.clientapi.ClientApiImpl;
import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.discovery.ServiceEndpoint;
import com.zenrivio.csp.internal.base.error.ErrorBuilder;
import com.zenrivio.csp.internal.base.error.ErrorDetail;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingCommandsClient {
	
	private Context context;
	private ErrorResult lastError;
	/**
	 * volatile, so the double-checked creation in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile PendingCommandsClient instance = null;
	private static final String TAG = "h"; 
	private final int poolSize = 1;
	private ExecutorService executor;
	
	private PendingCommandsClient(Context ctx){
		this.context = ctx;
		executor = Executors.newFixedThreadPool(poolSize);
	}
	
	/**
	 * Only the first caller's Context is kept; once the instance exists, later ctx arguments are
	 * ignored.
	 */
	public static PendingCommandsClient getInstance(Context ctx){
		if( instance == null){
			synchronized(PendingCommandsClient.class){
				if( instance == null ){
					instance = new PendingCommandsClient(ctx);
				}
			}
		}
		return instance;
	}
	
	
	/**
	 * Method to connect to url and get pending commands
	 * @param serverUrl url of the message server
	 * @return true if the response was processed, false otherwise
	 */
	private boolean getPendingCommands(String serverUrl, final boolean doSetFrequency){

		String pendingCommands;
		
		BaseModel baseModel = new BaseModel();
		baseModel.setType("messaging");
		baseModel.setName("getpendingcmd = ");
		CspHttpClient client = new CspHttpClient(this.context, 
				"e4924ad0-c513-11e3-be43-ef8523d0c858", ServerName.SERVER_COMMAND_TRACKER.toString());
		
		client.setParent(baseModel);
		
		try{
			
			pendingCommands =  client.get(serverUrl,"e4924ad0-c513-11e3-be43-ef8523d0c858").getBody();
			// A successful GET wipes any failure recorded by an earlier call.
			this.lastError = null;
			
			// A null or empty body returns false with lastError cleared.
			if( pendingCommands != null && !pendingCommands.isEmpty() )
			{
				
				LogHub.debug(TAG," ---  getpending response is -    " + pendingCommands);

				return processPendingResponse( parseJson(pendingCommands),doSetFrequency );
			}
			
		}catch(ErrorDetail e){
			// An ErrorDetail is logged as a tracking event. lastError is then taken from the HTTP
			// response if there is one, or set to NETWORK when the message mentions a network
			// error; otherwise it keeps its earlier value, because the clearing line above was
			// never reached.
			HashMap<String, String> map= new HashMap<String, String>();
			map.put("additionalinfo",
					"Channel=PENDING");
			map.put("responsecontext",e.getMessage());
			CloudEventLogger.getInstance(context).logTracking(TAG, "#ErrorRespone: HttpFailure", "Message Tracking", map);
			
			if (client.getResponse() != null) {
			
				this.lastError = ErrorBuilder.buildErrorResult(
					client.getResponse(), "e4924ad0-c513-11e3-be43-ef8523d0c858",ServerName.SERVER_COMMAND_TRACKER.toString());
			}
			else if (e.getMessage().contains("Network Error")){
				
					this.lastError = new ErrorResult();
					this.lastError.setStatus(ErrorCode.NETWORK);
			}
		}
		return false;
	}
	
	/**
	 * Method to process the pending commands in response.
	 * @param jsonObj
	 * @return false, if the TTL is invalid or parsing Failed, true otherwise
	 */
	private boolean processPendingResponse(JSONObject jsonObj , boolean doSetFrequency){
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("additionalinfo", "Channel=PENDING");
		
		try {
			
			// getString and getJSONArray throw JSONException when a key is absent. So a response
			// lacking more_commands, pending_commands or next_call_on, including the empty object
			// that parseJson returns for invalid JSON, ends in the outer catch with false.
			String more_command_val = jsonObj.getString("more_commands");
			JSONArray pending_command_arrary = jsonObj.getJSONArray("pending_commands");
			
			String nextCallOn = jsonObj.getString("next_call_on");
			
			// Looked up before any dispatch; a null task only disables the frequency update
			// further down.
			PendingCommandsTask task = (PendingCommandsTask) TaskScheduler.getInstance(context).findTask(TaskType.PENDING_COMMANDS_TASK);
			
			LogHub.debug(TAG, " more command value is  "+ more_command_val);
			LogHub.debug(TAG, "RetryFrequency : Next_Call_On: "+nextCallOn);
			
			if( nextCallOn != null && nextCallOn.isEmpty() != true){
				try{
					map.put("responsecontext", jsonObj.toString());
					Long convertedVal = Long.parseLong(nextCallOn);
					
					Long currentTime = DeviceUtils2.getUnixTime();
					
					// A next_call_on earlier than the device's current Unix time is rejected
					// before any command is dispatched. A non-numeric value ends the same way
					// through the catch below.
					if( convertedVal < currentTime){
						  CloudEventLogger.getInstance(context).logTracking(TAG, "#Error:Invalid TTL Received : "+ nextCallOn +
								  " , current system time " + System.currentTimeMillis() , "Message Tracking", map);
						  return false;
					}
					
				}catch(Exception e){
					map.put("responsecontext", e.getMessage());
					  CloudEventLogger.getInstance(context).logTracking(TAG, "#Error:GetPendingCommands : Exception while parsing retryFreq from response JSON.", "Message Tracking", map);
					  return false;
				}
			}
			//If there are pending command then send ack
			if( pending_command_arrary != null && pending_command_arrary.length() > 0)
			{
				for (int i = 0; i < pending_command_arrary.length(); i++) {
					
					JSONObject jsonObj2 = pending_command_arrary.getJSONObject(i);
					
					if( jsonObj2 != null && jsonObj2.length() > 0 ){
					LogHub.debug(TAG," send ack in get pending -------------jsonObj  " + jsonObj2);
					String appid = null;
					String info = "Channel=PENDING";
					// The command's application id and unique id, when present, are added to the
					// shared tracking map before the command is logged and passed to
					// MsgUtils.onMessageReceived.
					appid = MsgUtils.extractAppId(jsonObj2.toString());
					if(appid != null && !appid.isEmpty()){
						info = "Channel=PENDING"+ "&applicationId=" +appid;
					}
					map.put("additionalinfo",info);
					String logRefId =  MsgUtils.
							extractUniqueId(jsonObj2.toString());
					if(logRefId != null && !logRefId.isEmpty()){
						map.put("logrefid",logRefId);
					}
					map.put("responsecontext",jsonObj2.toString());
					CloudEventLogger.getInstance(context).
 					     logTracking(TAG, "#PushmsgRecieved:onMessageReceived() - " +
 					    		"handle message - " , "Message Tracking", map);
					MsgUtils.onMessageReceived(context, jsonObj2.toString(), "PENDING");
					}
					else{
						LogHub.debug(TAG," no need of sending ack in get pending ---------");
					}
				
				}

				
			}

			if (more_command_val == null || more_command_val.isEmpty())
			{
				//Do nothing
			}
			else
			{
				// A case-insensitive "true" starts a new fetch and returns its result directly.
				// The frequency update below is then skipped for this response, and the fetches
				// repeat for as long as the server reports more commands.
				if(more_command_val.equalsIgnoreCase("true"))
				{
				// make immeadiate get command call
					BaseModel baseModel = new BaseModel();
					baseModel.setType("messaging");
					baseModel.setName("getpendingcmd = ");
					return doGetPendingData(
							MsgUtils.isMessagingReady(),doSetFrequency, baseModel);
				}
			}
			
			if(task != null && doSetFrequency == true) {
				LogHub.debug(TAG, "GetPendingCommands - processPendingResponse - update frequency & notify scheduler");
				Long retryFreq = TaskScheduler.getInstance(context).findTask(TaskType.PENDING_COMMANDS_TASK).getInterval();
				if( nextCallOn != null && nextCallOn.isEmpty() != true){
					try{
					Long convertedVal = Long.parseLong(nextCallOn);
					Long currentTimeUnix = DeviceUtils2.getUnixTime();
					// Divides the time left until next_call_on by 100; for example, a next_call_on
					// 6000 past the current Unix time gives a frequency of 60. If next_call_on is
					// missing or fails to parse, the task's current interval is used.
					retryFreq = (convertedVal - currentTimeUnix) / 100;
					}catch(Exception e){
						LogHub.debug(TAG, "GetPendingCommands : Exception while parsing retryFreq from response JSON.");
						retryFreq = task.getInterval();
					}
				}
				LogHub.debug(TAG, "GetPendingCommands - processPendingResponse - Setting retyrtFreq to " + retryFreq );
				task.setFrequency(retryFreq);
				// Called after setFrequency, so the scheduler is notified only once the task
				// already carries the new frequency.
				TaskScheduler.getInstance(context).onNetworkChanged(context);
			}else{
				LogHub.debug(TAG, "Skipping setRetryFrequency. doSetFrequency is :"+doSetFrequency);
			}
			
		} catch (JSONException e) {
			map.put("responsecontext",e.getMessage());
			  CloudEventLogger.getInstance(context).logTracking(TAG, "#Error:Exception in CspGetPendingCommand.processPendingResponse()", "Message Tracking", map);
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * 
	 * @return Error from last service call
	 */
	public ErrorResult getLastError(){
		
		// Null after a successful GET, even if processing the body then returned false.
		return this.lastError;
	}
	

	/**
	 * Method to create JSonObject from the response.
	 * @param jsonStr JSON as a string
	 * @return parsed JSONObject
	 */
	public JSONObject parseJson(String jsonStr){
		// Starts from an empty object, so invalid JSON yields an empty JSONObject rather than
		// null; the failure is only logged.
		JSONObject main = new JSONObject();
		try {
			main = new JSONObject(jsonStr);
		} catch (JSONException e) {
			HashMap<String, String> map= new HashMap<String, String>();
			map.put("additionalinfo",
					"Channel=PENDING");
			map.put("responsecontext",jsonStr);
			  CloudEventLogger.getInstance(context).logTracking(TAG, "#ErrorRespone:Invalid JSON received", "Message Tracking", map);
		}	
		
		return main;
	}
	
	/**
	 * Returns false when the context is null, the client id lookup throws, discovery returns no
	 * endpoint, or neither URL is usable; otherwise it returns the outcome of getPendingCommands.
	 */
	public boolean doGetPendingData(final boolean isClientConnected, final boolean doSetFrequency, final BaseModel baseModel) {
		String relUrl;
		Context ctx = context;
		String clientId = "";
		String primUrl;
		boolean result = false;
		
		String messagingAppId = "e4924ad0-c513-11e3-be43-ef8523d0c858";
		
		if(ctx != null){
			try {
				clientId = ClientApiImpl.getInstance(ctx).getDeviceId(messagingAppId);
			} catch (ApiException e) {
				LogHub.error(TAG, "Exception while getting clientId" + e.getMessage());
				return result;
			}
			
			// For example, client id abc with a connected client gives Commands/Pending/Next/
			// followed by the messaging app id, then /ClientId(abc)?isClientConnected=true, which
			// is appended to the base URL chosen below.
			relUrl = "Commands/Pending/Next/" + messagingAppId + "/ClientId(" + clientId + ")?isClientConnected=" + isClientConnected;
			
			ServiceDiscovery serviceDiscovery = new ServiceDiscovery(ctx);
			
			// A non-null baseModel becomes the discovery's parent before the endpoint lookup.
			if(baseModel != null){
				serviceDiscovery.setParent(baseModel);
			}
			ServiceEndpoint pendingCmdServers = serviceDiscovery.getServiceEndpoint(messagingAppId, "get", ServerName.SERVER_COMMAND_TRACKER.toString());
			
			if(pendingCmdServers == null){
				LogHub.debug(TAG, "doGetPendingdata - pendingCmdServers is null. Returning...");
				return result;
			}
			LogHub.debug(TAG," ---  getpending response is -    -" + pendingCmdServers.getPrimaryUrl() + "," + pendingCmdServers.getSecondaryUrl() +"-");
			primUrl = pendingCmdServers.getPrimaryUrl();
			// The secondary URL is used only when the primary is null or empty; a failed request
			// to the primary is not retried on the secondary.
			if(primUrl == null || primUrl.isEmpty() ){
				primUrl = pendingCmdServers.getSecondaryUrl();
				if(primUrl == null || primUrl.isEmpty() ){
					LogHub.debug(TAG, "doGetPendingData - primUrl is null o rempty. Returning...");
					return result;
				}
			}
			
			primUrl += relUrl;
			LogHub.info(TAG, String.format("$$$$$$ Connecting to %s to get list pending server urls", primUrl));
			result = getPendingCommands(primUrl,doSetFrequency);
		}else{
				result =  false;
		}
		return result;
	}


	
}
