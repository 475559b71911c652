/*
 * Builds the JSON body of a channel key request from an application id, client id, nonce and a map
 * from channel name to key/value pairs. Callers fill the fields through the setters and then call
 * toJson. Any string that was never set goes out as an empty string.
 */
package com.zenrivio.csp.messaging.channel;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelKeyRequest {
	private final String requestName = "CspChannelKeyRequest";
		
	private String applicationId = "";
	private String clientId = "";
	private String nonce = "";
	private HashMap<String,HashMap<String,String>> channelKeys = new HashMap<String,HashMap<String,String>>();
	
	public ChannelKeyRequest(){}
	public String getApplicationId(){
		return this.applicationId;
	}
	
	public void setApplicationId(String applicationId){
		 this.applicationId = applicationId;
	}
	
	public void setChannelKeys(HashMap<String,HashMap<String,String>> channelKeys){
		 this.channelKeys = channelKeys;
	}
	
	/**
	 * Returns null if building the JSON throws. A null channel map leaves only the three string
	 * fields in the output.
	 */
	public String toJson() {		
		String JString = null;
		try{
			JSONObject JObject = new JSONObject();
			JObject.put("application_id", applicationId);
			JObject.put("client_id", clientId);
			JObject.put("nonce", nonce);
			if(null != channelKeys)
			{			
				JSONArray channelInfo = new JSONArray();
				// The channel names are copied to an array first, so the loop walks a fixed
				// snapshot of the map's keys.
				String[] channels = channelKeys.keySet().toArray(new String[0]);
				for(int i=0;i< channels.length;i++)
				{
					HashMap<String,String> keys = channelKeys.get(channels[i]);	
					if(null != keys)
					{
						JSONObject keysJObject = new JSONObject();
						String[] keyNames = keys.keySet().toArray(new String[0]);
						for(int j=0;j< keyNames.length;j++)				
						{
							keysJObject.put(keyNames[j],keys.get(keyNames[j]));
						}	
						channelInfo.put(keysJObject);
					}
					JObject.put(channels[i],channelInfo);
				}
			}		
			JString = JObject.toString();
		}catch(Exception e){
			return null;
		}		
	
		return JString;
	}
	
	public void setClientId(String clientId){
		this.clientId = clientId;
	}
	
	public void setNonce(String nonce){
		this.nonce = nonce;
	}
}
