/*
 * Top-level request body: six string fields and a list of CspAppRequest entries, all turned by
 * toJsonString into one JSON object whose app_list is built from each entry's toJSON.
 */
package com.zenrivio.csp.internal.base.discovery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CspRequest {

	private String locale;
	private String nonce;
	private String clientId;
	private String op;
	private String sdkVersion;
	/**
	 * Has no getter, so toJsonString puts it as is; with org.json a null value removes the key, so
	 * a null env leaves out "env" while the other unset fields appear as "".
	 */
	private String env;
	private ArrayList<CspAppRequest> appList = new ArrayList<CspAppRequest>();

	public String getLocale() {
		if (this.locale == null)
			return "";

		return this.locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	public void setAppList(ArrayList<CspAppRequest> appList)
	{
		this.appList = appList;
	}
	
	public String getClientId()
	{
		if(this.clientId == null) return "";
		
		return this.clientId;
	}
	
	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}
	
	public String getNonce()
	{
		if(this.nonce == null)
			return "";
		
		return this.nonce;
	}

	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}
	
	public String getOp()
	{
		if(this.op == null)
			return "";
		
		return this.op;
	}

	public void setOp(String op)
	{
		this.op = op;
	}
	
	public String getSdkVersion()
	{
		if(this.sdkVersion == null)
			return "";
		
		return this.sdkVersion;
	}

	public void setSdkVersion(String sdkVersion)
	{
		this.sdkVersion = sdkVersion;
	}
	
	public ArrayList<CspAppRequest> getAppList()
	{
		
		// Only a setAppList(null) call can make this branch run, since the field starts as an
		// empty list.
		if(this.appList == null)
			return new ArrayList<CspAppRequest>();
		
		return this.appList;
	}

	public void setEnv(String env) {
		this.env = env;		
	}
		
	
	/**
	 * Serialize the Request to JSON string
	 */
	public String toJsonString() {

		JSONObject discoveryRequst = null;

		try {

			discoveryRequst = newJSONObject();

			discoveryRequst.put("locale", this.getLocale());
			discoveryRequst.put("client_id", this.getClientId());
			discoveryRequst.put("nonce", this.getNonce());
			discoveryRequst.put("op", this.getOp());
			discoveryRequst.put("sdk_version", this.getSdkVersion());
			discoveryRequst.put("env", env);
			
			
			// Map applications to json
			if (this.getAppList().size() > 0) {
				JSONArray appArray = new JSONArray();

				for (CspAppRequest cspApp : this.getAppList()) {
					appArray.put(cspApp.toJSON());
				}

				discoveryRequst.put("app_list", appArray);
			}

		} catch (JSONException e) {
			// A JSONException yields "" instead of a partly built request.
			return "";
		}

		return discoveryRequst.toString();
	}

	public JSONObject newJSONObject() {
		return new JSONObject();
	}

}
