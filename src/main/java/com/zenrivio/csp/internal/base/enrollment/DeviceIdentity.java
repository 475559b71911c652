/*
 * Holds the client id, nonce and ttl issued for a device, filled either through the setters or by
 * parsing a JSON document in load.
 */
package com.zenrivio.csp.internal.base.enrollment;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

/** @exclude */
public class DeviceIdentity {
	
	private String clientId;
	private String nonce;
	/**
	 * EnrollmentInfo.isExpired compares this with DeviceUtils2.getUnixTime(), so it is an absolute
	 * expiry time on that clock, not a duration.
	 */
	private long ttl;

	private final static String TAG = "a";
	public DeviceIdentity() {
	}

	public String getClientId() {
		return clientId;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public void setClientId(String deviceId) {
		this.clientId = deviceId;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public long getTtl() {
		return ttl;
	}

	/**
	 * loads json content into this object
	 * 
	 * @param jsonContent
	 *            json content to be loaded
	 * @return True if successful
	 */
	public boolean load(String jsonContent) {
		JsonWrapper parser = newParser();
		try {
			// Any exception from parsing or extracting returns false. Fields already set before
			// the failure keep their new values: if ttl is missing, the client id and nonce are
			// still replaced.
			parser.loadJson(jsonContent, false);
			setClientId(parser.extractString("client_id", true, false, false));
			nonce = parser.extractString("nonce", true, false, false);
			setNonce(nonce);
			setTtl(parser.extractLong("ttl", true, false));
			return true;
		} catch (Exception e) {
			LogHub.error(TAG, "Exception in load :" + e.getMessage());
			return false;
		}

	}

	public String getTtlString() {
		// DeviceInfoStore writes this decimal text to the ttl column and parses it back with
		// Long.valueOf.
		return String.valueOf(ttl);
	}

	public JsonWrapper newParser() {
		return new JsonWrapper();
	}

}
