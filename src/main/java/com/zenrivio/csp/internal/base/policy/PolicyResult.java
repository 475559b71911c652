package com.zenrivio.csp.internal.base.policy;

import org.json.JSONObject;

/**
 * A policy as read from the server or the store: the raw policy JSON of an app, its loaded
 * PolicyManager, the unix time (seconds, as text) it was retrieved, its ETag and whether it has
 * expired (set by PolicyStore).
 */
public class PolicyResult {

	private String appId;
	private JSONObject rawPolicy;
	private PolicyManager policy;
	private String time;
	private String etag;
	private boolean expired;

	public PolicyResult(String appId, JSONObject rawPolicy, PolicyManager policy, String time) {
		this.appId = appId;
		this.rawPolicy = rawPolicy;
		this.policy = policy;
		this.time = time;
	}

	public PolicyManager getPolicy() {
		return policy;
	}

	/**
	 * The raw policy as a JSON string, or null when there is none.
	 */
	public String getPolicyJson() {
		return rawPolicy == null ? null : rawPolicy.toString();
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getETag() {
		return etag;
	}

	public void setETag(String etag) {
		this.etag = etag;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}
}
