/*
 * Holds one policy's identifying attributes (device type, app id, OS, location, affid, version,
 * id), an extra-info string map and a keep-old flag. load fills the fields from a JSON string
 * through JsonWrapper. toJson writes them back under the same keys. isSameAs decides whether two
 * instances describe the same policy. The fields carry no validation, so either load or the
 * setters can leave any of them null.
 */
package com.zenrivio.csp.internal.base.policy;

import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyData {

	private static final String TAG = "f";
	private String deviceType;
	private String appId;
	private String deviceOs;
	private String location;
	private String affId;
	private String policyVersion;
	private String policyId;
	private HashMap<String, String> additionalInfo;
	/**
	 * Filled by load from the keepoldpolicy key; toJson does not write it, so it does not survive
	 * a toJson/load round trip.
	 */
	private boolean keepOldPolicy; // flag to keep the last policy

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setAdditionalInfo(HashMap<String, String> additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	/**
	 * Compares every attribute except policyId and keepOldPolicy, with the strings and the
	 * extra-info map going through the StringUtils ignore-case helpers. A null input is never the
	 * same.
	 */
	public boolean isSameAs(PolicyData input) {
		if (input == null)
			return false;

		return ((StringUtils.equalsIgnoreCaseNullSafe(input.getDeviceType(), deviceType)) && (StringUtils.equalsIgnoreCaseNullSafe(input.getAppId(), appId)) && (StringUtils
				.equalsIgnoreCaseNullSafe(input.getDeviceOs(), deviceOs)) && (StringUtils.equalsIgnoreCaseNullSafe(input.getLocation(), location)) && (StringUtils
				.equalsIgnoreCaseNullSafe(input.getAffId(), affId)) && (StringUtils.equalsIgnoreCaseNullSafe(input.getPolicyVersion(), policyVersion)) && (StringUtils
				.areMapsEqualIgnoreCase(input.getAdditionalInfo(), additionalInfo)));

	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDeviceOs() {
		return deviceOs;
	}

	public void setDeviceOs(String deviceOs) {
		this.deviceOs = deviceOs;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getAffId() {
		return affId;
	}

	/**
	 * Null or empty data returns false before any parsing. Any exception during parsing or
	 * extraction is logged and returns false. Fields assigned before the failing step keep their
	 * new values, so a failed load can leave the object half updated.
	 */
	public boolean load(String data) {

		// Obtained through the public createJsonHelper, which a subclass can override to supply a
		// different wrapper.
		JsonWrapper helper = createJsonHelper();

		try {

			if (data == null || data.isEmpty())
				return false;

			helper.loadJson(data, false);

			deviceType = helper.extractStringOrNull("device_type");
			appId = helper.extractStringOrNull("app_id");
			deviceOs = helper.extractStringOrNull("device_os");
			location = helper.extractStringOrNull("location");
			affId = helper.extractStringOrNull("affid");
			policyVersion = helper.extractStringOrNull("policy_version");
			policyId = helper.extractStringOrNull("policy_id");

			additionalInfo = helper.extractStringMap("additional_info", false);
			// Keys are normalised with StringUtils.toLowerKeys before being stored, replacing the
			// map just extracted.
			additionalInfo = StringUtils.toLowerKeys(additionalInfo);
			keepOldPolicy = helper.extractBoolean("keepoldpolicy", false, false);

			return true;

		} catch (Exception e) {
			LogHub.error(TAG, "Exception in load :" + e.getMessage());
			return false;
		}

	}

	public String getPolicyVersion() {
		return policyVersion;
	}

	public HashMap<String, String> getAdditionalInfo() {
		return additionalInfo;
	}

	public boolean isKeepOldPolicy() {
		return keepOldPolicy;
	}

	/**
	 * Returns null if any put throws JSONException. With org.json, putting a null value removes
	 * the key, so a field that was never set is simply absent from the output rather than written
	 * as null.
	 */
	public String toJson() {

		try {
			// create Json Object
			JSONObject json = new JSONObject();
			json.put("device_type", deviceType);
			json.put("app_id", appId);
			json.put("device_os", deviceOs);
			json.put("location", location);
			json.put("affid", affId);
			json.put("policy_version", policyVersion);
			json.put("policy_id", policyId);

			// additional_info is written as a nested object only when the map exists, with each
			// entry copied one by one.
			if (additionalInfo != null) {
				JSONObject addInfo = new JSONObject();
				for (String key : additionalInfo.keySet()) {
					addInfo.put(key, additionalInfo.get(key));
				}
				json.put("additional_info", addInfo);
			}

			return json.toString();

		} catch (JSONException e) {
			return null;
		}
	}

	public JsonWrapper createJsonHelper() {
		return new JsonWrapper();
	}
}
