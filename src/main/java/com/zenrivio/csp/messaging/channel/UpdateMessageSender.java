package com.zenrivio.csp.messaging.channel;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.discovery.ServiceEndpoint;
import com.zenrivio.csp.internal.base.error.ErrorDetail;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.ServerName;
import com.zenrivio.csp.messaging.channel.cache.UpdateMessageSerializer;

import java.util.ArrayList;

/**
 *
 * This class is used for sending command status update messages to the command tracker server.
 * */
public class UpdateMessageSender {

	private Context context;

	/**
	 * Constructor for initializing the context for the class.
	 */
	public UpdateMessageSender(Context context){
		this.context = context;
	}

	/**
	 * This method sends a POST for sending update.
	 *
	 * @return true when the Update message is sent successfully, false otherwise.
	 */
	private boolean sendUpdateMessage(String rootUrl, String deviceId, String updateMessage)
	{
		if(rootUrl != null && !rootUrl.isEmpty())
		{
		    // A URL that is the text "null", in any case, is treated like a missing URL.
		    if(rootUrl.compareToIgnoreCase("null")==0)
		    {
		        return false;
		    }
		    
			try
			{
				String fullApiUrl = rootUrl + "/commands/updatecommandstatus";
				
				CspHttpClient clientRequest =
						newRestRequest(deviceId, ServerName.SERVER_COMMAND_TRACKER.toString());

				BaseModel innerModel = new BaseModel();
				innerModel.setType("messaging");
				innerModel.setName("updatemsg");

				clientRequest.setParent(innerModel);

				clientRequest.post(fullApiUrl, updateMessage, "application/json",
						"e4924ad0-c513-11e3-be43-ef8523d0c858");
			}
			catch (ErrorDetail e)
			{
				LogHub.error("CspUpdateMessageSender", "REST call failed, " + e.getMessage());
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Creates a new REST client for the given id and server name.
	 *
	 * @param serverName name of the server the request is sent to.
	 * @return clientRequest
	 */
	public CspHttpClient newRestRequest(String deviceID, String serverName) {
		return new CspHttpClient(context, deviceID, serverName);
	}

	/**
	 * Creates a new ServiceDiscovery used to look up server endpoints.
	 *
	 * @return ServiceDiscovery class instance
	 */
	public ServiceDiscovery newServiceDiscovery() {
		return new ServiceDiscovery(context);
	}

	/**
	 * This method is used for processing the update message -
	 * (1) Discover tracker server and fetch the Device ID for sending update
	 * (2) Parse and serialize the update message
	 * (3) Send the update to URLs provided
	 *
	 * @return true when update message is processed, false otherwise.
	 */
	public boolean sendUpdate(String commands, boolean secureChannel)
	{
		String serviceId = "e4924ad0-c513-11e3-be43-ef8523d0c858";
		String operationId = "get";
		ServiceDiscovery csd = newServiceDiscovery();
		// The tracker lookup comes first. A null result aborts before enrollment or message
		// parsing.
		ServiceEndpoint commandTracker = csd.getServiceEndpoint(serviceId, operationId, ServerName.SERVER_COMMAND_TRACKER.toString());
		if(commandTracker == null) {
			LogHub.warn("CspUpdateMessageSender", "Failed to lookup for CommandTrack url to send new messages");
			return false;
		}

		String deviceId;
		BasicEnrollment deviceInfo = newDeviceInfo();
		deviceId = deviceInfo.getClientId();
		// A non-empty enrollment client id is required before the message is loaded.
		if(deviceId == null || deviceId.isEmpty())
		{
			LogHub.error("CspUpdateMessageSender", "Failed to get device Id to send update event");
			return false;
		}

		UpdateMessageSerializer msgLoader = newMessageLoader();
		if(!msgLoader.load(commands, secureChannel))
		{
			LogHub.warn("CspUpdateMessageSender", "Failed to load update message json passed");
			return false;
		}

		MessageRequest request = msgLoader.getCommand();
		request.setDevType(deviceId);
		request.setOs(deviceId);
		// deviceId now comes from the loaded message, replacing the enrollment client id, and that
		// value is what the HTTP client is built with.
		deviceId = msgLoader.getCommand().getDeviceId();
		// Serialized after the setters above so that their values are included in the post.
		String postData = msgLoader.serialize();

		ArrayList<String> secUrls = new ArrayList<String>();
		// Both URLs are added unfiltered. Null, empty or "null" entries are rejected in
		// sendUpdateMessage, so the loop moves on to the secondary only when the primary fails.
		secUrls.add(commandTracker.getPrimaryUrl());
		secUrls.add(commandTracker.getSecondaryUrl());

		for(String url : secUrls)
		{
			if(sendUpdateMessage(url, deviceId, postData))
			{
				LogHub.info("CspUpdateMessageSender", "Uploaded update message successfully");
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a new BasicEnrollment instance that provides the device information.
	 *
	 * @return device information
	 */
	public BasicEnrollment newDeviceInfo() {
		return new BasicEnrollment(context);
	}

	/**
	 * This method creates new MessageLoader instance
	 *
	 * @return msgLoader
	 */
	public UpdateMessageSerializer newMessageLoader()
	{
		return new UpdateMessageSerializer();
	}
}
