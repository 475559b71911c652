/*
 * Parses one app's JSON entry through a JsonWrapper. load reads application_id first and stops
 * unless CspSetup.isValidName accepts it, then reads op, pp_version, device_id_callback and
 * routing_params. The loaded flag is separate from parsing and changes only through setLoaded.
 */
package com.zenrivio.csp.internal.base.discovery;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;

/**
 * Holds one app's entry as parsed by load. Getters return "" or an empty map in place of null.
 */
public class CspAppInfo {

	private static final String TAG = "c";
	private String appId;
	private String op;
	private String ppVersion;
	private String deviceIdCallback;	
	private HashMap<String, String> routingParams;
	/**
	 * Defaults to false; load never touches it, so it can be false after a successful load.
	 */
	private boolean loaded = false;

	public String getAppId() {

		if (this.appId == null)
			return "";

		return this.appId;
	}

	public void setAppId(String applicationId) {
		this.appId = applicationId;
	}

	public void setRoutingParams(HashMap<String, String> routingParams) {
		this.routingParams = routingParams;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public String getOp() {

		if (this.op == null)
			return "";

		return this.op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getPpVersion() {

		if (this.ppVersion == null)
			return "";

		return this.ppVersion;
	}

	public void setPpVersion(String ppVersion) {
		this.ppVersion = ppVersion;
	}

	public String getDeviceIdCallback() {

		if (this.deviceIdCallback == null)
			return "";

		return this.deviceIdCallback;
	}

	public void setDeviceIdCallback(String deviceId) {
		this.deviceIdCallback = deviceId;
	}

	public HashMap<String, String> getRoutingParams() {

		if (this.routingParams == null)
			return new HashMap<String, String>();

		return this.routingParams;
	}

	/**
	 * Returns false on a rejected id or on any exception; fields set before the failure stay set,
	 * so a rejected id remains in appId.
	 */
	public boolean load(String appInfoJson) {

		JsonWrapper reader = this.newParamReader();

		try {

			reader.loadJson(appInfoJson, false);
			this.setAppId(reader.extractString("application_id", true, false, false));

			// Checks the field exactly as set, so a null id is passed to isValidName as null, not
			// as the "" getAppId would give.
			if (!CspSetup.isValidName(this.appId)) {
				LogHub.error(TAG, "App Id length greater than 64 in load()");
				return false;
			}

			this.setOp(reader.extractString("op", true, false, false));
			this.setPpVersion(reader.extractString("pp_version", false, false, false));			
			this.setDeviceIdCallback(reader.extractString("device_id_callback", false, false, false));
			this.setRoutingParams(reader.extractStringMap("routing_params", false));
			return true;
		} catch (Exception e) {
			LogHub.error(TAG, "Exception in load :" + e.getMessage());
		}

		return false;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * load takes a fresh reader from here on every call; since the method is public and not final,
	 * it can be overridden.
	 */
	public JsonWrapper newParamReader() {
		return new JsonWrapper();
	}
}
