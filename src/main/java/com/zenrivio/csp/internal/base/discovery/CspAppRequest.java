/*
 * One app's entry in an outgoing request, built with setters and turned into a JSONObject by
 * toJSON for CspRequest's app_list.
 */
package com.zenrivio.csp.internal.base.discovery;

import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;

import org.json.JSONObject;

public class CspAppRequest {
	
	private String appId;
	private String ppVersion;
	private HashMap<String, String> routingParams;
	
	public String getAppId()
	{
		if(this.appId == null) return "";
		
		return this.appId;
	}
	
	public void setAppId(String applicationId)
	{
		this.appId = applicationId;
	}
		
	public void setRoutingParams(HashMap<String, String> routingParams)
	{
		this.routingParams = routingParams;
	}
	
	public String getPpVersion()
	{
		if(this.ppVersion == null)
			return "";
		
		return this.ppVersion;
	}

	public void setPpVersion(String ppVersion)
	{
		this.ppVersion = ppVersion;
	}
	
	public HashMap<String, String> getRoutingParams()
	{
		
		if(this.routingParams == null)
			return new HashMap<String, String>();
		
		return this.routingParams;
	}

	/**
	 * Serialize to JSon
	 */
	public JSONObject toJSON()
	{
		JSONObject appobject =  newJSONObject();
		
		try {			
			
			appobject.put("application_id", this.getAppId());
			appobject.put("pp_version", this.getPpVersion());
			
			// application_id and pp_version are always written, as "" when unset, but
			// routing_params is added only when the map has at least one entry.
			if (this.getRoutingParams().size() > 0) {

				JSONObject routingparams = newJSONObject();

				for (String key : this.getRoutingParams().keySet()) {
					routingparams.put(key, this.getRoutingParams().get(key));
				}

				appobject.put("routing_params", routingparams);
			}
			
			
		} catch (Exception e) {
			// On a JSON error the object built so far is returned, never null.
			LogHub.error("CspAppRequest", "Exception in getCSPServerInfo :" + e.getMessage());
		}
		
		return appobject;
		
	}
	
	public JSONObject newJSONObject()
	{
		return new JSONObject();
	}
	
}
