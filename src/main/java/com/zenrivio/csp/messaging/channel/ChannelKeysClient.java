/*
 * Resolves the key values for messaging channels, first from a local ChannelKeyStore and otherwise
 * by posting a ChannelKeyRequest to the messaging service. getChannelKeys drives the flow:
 * getFromCache, then buildRequest, which stamps the request with the device's client id and nonce
 * from enrollment, then getFromServers, which tries the discovered primary and secondary URLs in
 * turn. A response that parses is written back to the store under the same app and event ids
 * before its key values are returned. Failures along the way are recorded in lastError and give a
 * null result.
 */
package com.zenrivio.csp.messaging.channel;

import android.content.Context;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentInfo;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.discovery.ServiceEndpoint;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.error.ErrorBuilder;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.ServerName;
import com.zenrivio.csp.messaging.channel.cache.ChannelDetailSerializer;
import com.zenrivio.csp.messaging.channel.cache.ChannelKeySerializer;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelKeysClient {

	private final String requestPath = "V2/GetChannelKeys";
	private Context context;
	/**
	 * Holds the latest failure: getFromServer sets it from the HTTP response or as a network
	 * error, and getChannelKeys sets it for build, empty-response and parse failures.
	 */
	private ErrorResult lastError;
	private static String TAG="CspGetChannelKeys";
	
	public ChannelKeysClient(Context context) 
	{
		this.context = context;
	}
	
	/**
	 * Returns the stored entry for these ids and channels when isEventId is true, whatever its
	 * expiry, or when it has not expired; otherwise null, so the caller goes to the server.
	 */
	private ChannelDetailSerializer getFromCache(String appId, String eventId, ArrayList<String> channels, boolean isEventId)
	{
		ChannelDetailSerializer channels_cache = null;
		
		channels_cache = new ChannelKeyStore(context).loadChannelKeys(appId, channels,eventId);
		
		if (channels_cache != null) 
		{
			boolean expired = channels_cache.isExpired();
			
			if (isEventId == true || expired == false) 
			{
				LogHub.debug(TAG,"CspGetChannelKeys::GetFromCache: using cached data");
				return channels_cache;
			}
			else 
			{
				LogHub.debug(TAG,"CspGetChannelKeys::GetFromCache: expired data detected");
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when enrollment info is unavailable or any step throws, which getChannelKeys
	 * turns into a CLIENTAPI error.
	 */
	private ChannelKeyRequest buildRequest(String appId, HashMap<String, HashMap<String, String>> channels)
	{
		ChannelKeyRequest jReq = new ChannelKeyRequest();
		
		try
		{
			jReq.setApplicationId(appId);
			jReq.setChannelKeys(channels);
			
			EnrollmentInfo info = new BasicEnrollment(context, 
					"e4924ad0-c513-11e3-be43-ef8523d0c858", true, false).getEnrollInfo();
			
			if(info != null){
				jReq.setClientId(info.getDeviceIdentity().getClientId());
				jReq.setNonce(info.getDeviceIdentity().getNonce());
			}else{
				LogHub.error(TAG, "Failed in device id lookup for messaging");
				return null;
			} 	
			
			return jReq;
		}
		catch(Exception ex)
		{
			LogHub.error(TAG,ex.getMessage());
			return null;
		}
		
	}

	
	/**
	 * Tries the primary URL, then the secondary, and stops at the first non-empty body; if both
	 * give nothing, the empty result of the last attempt is returned.
	 */
	private String getFromServers(ChannelKeyRequest request)
	{
		String result = "";
		ServiceEndpoint serviceEndpoint = new ServiceDiscovery(
				context).getServiceEndpoint(
						"e4924ad0-c513-11e3-be43-ef8523d0c858", "get",ServerName.SERVER_MSG.toString());
		
		ArrayList<String> serversList = new ArrayList<String>();
		
		serversList.add(serviceEndpoint.getPrimaryUrl());
		serversList.add(serviceEndpoint.getSecondaryUrl());  
		
		for(String server: serversList)
		{
			result = getFromServer(server, request);
			if( ! result.isEmpty() ) {
				break;
				}
		}
		return result; //empty if none of the servers are responding
	}

	/**
	 * Posts the request JSON to server plus requestPath, with the request's application id passed
	 * to the HTTP client.
	 */
	private String getFromServer(String server, ChannelKeyRequest request) 
	{
		String results = "";
		
		if( server.isEmpty()) {
			LogHub.error(TAG, "CspGetChannelKeys::getFromServer: Empty Server");
		}
		String url = server + this.requestPath;
		
		CspHttpClient client = new CspHttpClient(this.context, request.getApplicationId(),ServerName.SERVER_MSG.toString());
		
		try
		{
			
			results = client.
			post(url, request.toJson(), "application/json","e4924ad0-c513-11e3-be43-ef8523d0c858").getBody();
				
		}
		catch(Exception ex)
		{
			// Before returning an empty string, which makes getFromServers move on, lastError is
			// built from the HTTP response when there is one, or set to NETWORK when the exception
			// message mentions a network error.
			LogHub.error(TAG,"CspGetChannelKeys : getFromServer REST call failed, " + ex.getMessage());
			
			if(client.getResponse() != null) {
				this.lastError = ErrorBuilder.buildErrorResult(
					client.getResponse(), request.getApplicationId(),ServerName.SERVER_MSG.toString());
			}else if (ex.getMessage().contains("Network Error")){
				this.lastError = new ErrorResult();
				this.lastError.setStatus(ErrorCode.NETWORK);
			}
			return "";
		}
		
		if (results.isEmpty()) {
			LogHub.error(TAG,"Streaming Server key client error: contents empty");
		}else{
			LogHub.debug(TAG, "Results: " + results);
		}
		
		return results;
		
	}
	
	/**
	 * Always passes true to getFromCache, so a cached entry is returned even if it has expired,
	 * and the server is called only when nothing is cached.
	 */
	public HashMap<String,String> getChannelKeys(String appId, String eventId,HashMap<String, HashMap<String, String>> channels,ArrayList<String> channeArray){
		String results;
		//check if keys are present in cache
		ChannelDetailSerializer serializer = getFromCache(appId, eventId, channeArray, true);
		
		if(serializer == null)
		{
			ChannelKeyRequest request = buildRequest(appId, channels);
			
			if( request == null ) {
				LogHub.error(TAG, "prepareRequest() Failed.");
				lastError = CspCore.buildRegistration(ErrorCode.CLIENTAPI, "Failed in prepare request for app id :"+ appId);
				return null;
			}
			
			//make REST call to get channel keys  
			results = this.getFromServers(request);
			
			if( results == null || results.isEmpty() ) {
				LogHub.error(TAG, "GetFromServer() failed.");
				// An error already recorded by getFromServer is kept; a generic NETWORK error is
				// built only when none is set.
				if(lastError == null){
					lastError = CspCore.buildRegistration(ErrorCode.NETWORK, "Server response for the channel request is null");
				}

				return null;
			}
			
			serializer = new ChannelDetailSerializer();
			
			// The store is written only after load succeeds, so a response that cannot be parsed
			// is never cached.
			if( serializer.load(results, channeArray) )
			{
				new ChannelKeyStore(context).storeChannelKeys(appId, serializer,eventId);
			}else{
				LogHub.error(TAG, "The response received from server for channel keys could not be parsed.");
				lastError = CspCore.buildRegistration(ErrorCode.CLIENTAPI, "Failed to parse the json response :"+ results);
				return null;
			
			}
			
		}
		
		if(serializer != null){
			ArrayList<ChannelKeySerializer> channelKeys = serializer.getChannelKeys();
			
			if(channelKeys != null ){
				if(channelKeys.size() > 0) {
						
				// Only the first channel key's values are returned; an empty list or a null at any
				// step of the chain falls through to null.
				ChannelKeySerializer channelkey = channelKeys.get(0);
						
				if(channelkey != null && channelkey.getKeyInfoSerializer() != null  &&
							channelkey.getKeyInfoSerializer().getKeyValues() != null) {
						return channelkey.getKeyInfoSerializer().getKeyValues();
				}
				}
			}
		}
		return null;
	}

}
