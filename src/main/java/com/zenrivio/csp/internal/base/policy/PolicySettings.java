/*
 * Wraps one policy's general settings as string pairs, with typed getters grouped by area: events,
 * lifetime, enrollment, telemetry, messaging, retry and scheduling. setJson fills both views from
 * a JSON object, putSetting writes one key into both, and every getter reads only the map, through
 * get, getInt or isOn. For the default policy, getExpiry and getDefaultUploadInterval give 86400
 * and getMaxNonces gives 10, while a key it lacks, such as policy_refresh_interval, gives 0 or
 * false.
 */
package com.zenrivio.csp.internal.base.policy;

import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The "policy_general_settings" of a policy: a flat map of string values, kept both as the JSON
 * object (written back by PolicyManager.toJson) and as a map. Numbers and flags are parsed on
 * read; a missing or unparsable number reads as 0, a flag is on for "1" or "true". Times and
 * intervals are in seconds. PolicyCatalog's default policy supplies the values a policy leaves
 * out.
 */
public class PolicySettings {

	private static final String TAG = "j";

	private JSONObject json = new JSONObject();
	private HashMap<String, String> settingsMap = new HashMap<String, String>();

	public JSONObject getJson() {
		return json;
	}

	/**
	 * Replaces the settings with the given object; the map is rebuilt from it.
	 */
	public void setJson(JSONObject json) {
		// A null argument gives an empty object, so every getter then reads its key as missing.
		this.json = (json != null) ? json : new JSONObject();
		settingsMap = new HashMap<String, String>();
		Iterator<String> keys = this.json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// optString turns non-string values into text, so a JSON number 86400 is stored as
			// "86400" and still parses in getInt.
			settingsMap.put(key, this.json.optString(key));
		}
	}

	public HashMap<String, String> getSettingsMap() {
		return settingsMap;
	}

	/**
	 * Replaces only the map; getJson keeps returning the earlier JSON object.
	 */
	public void setSettingsMap(HashMap<String, String> settingsMap) {
		this.settingsMap = settingsMap;
	}

	public void putSetting(String key, String value) {
		// The map is written first; if the JSON put throws, the error is only logged and the map
		// keeps the new value.
		settingsMap.put(key, value);
		try {
			json.put(key, value);
		} catch (JSONException e) {
			LogHub.error(TAG, "Exception in putSetting :" + e.getMessage());
		}
	}

	private String get(String key) {
		return StringUtils.mapGet(settingsMap, key);
	}

	private int getInt(String key) {
		String val = get(key);
		if (val == null) {
			return 0;
		}
		try {
			// Trimmed first, so " 3600 " reads as 3600; "1.5", "" or a value beyond int range
			// throw and give 0.
			return Integer.parseInt(val.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean isOn(String key) {
		String val = get(key);
		// Only "1", or "true" in any case, count as on after trimming; "0", "yes" and an empty
		// value are off.
		return val != null && (val.trim().equals("1") || val.trim().equalsIgnoreCase("true"));
	}

	// analytics events
	public boolean isEnabled() {
		// Like every flag here, off when the key is absent.
		return isOn("events_enabled");
	}

	public boolean isMatchAll() {
		return isOn("events_match_all");
	}

	public boolean isSampled() {
		return isOn("events_sampled");
	}

	public int getMinSize() {
		return getInt("event_min_size");
	}

	public int getMaxSize() {
		return getInt("event_max_size");
	}

	public int getLimit() {
		return getInt("event_limit");
	}

	public String getIgnoredString() {
		return get("events_ignored");
	}

	public ArrayList<String> getIgnored() {
		return StringUtils.stringToList(getIgnoredString(), ",");
	}

	public String getEventTypes() {
		return get("event_types");
	}

	public String getEventFilter() {
		return get("event_filter");
	}

	/**
	 * Bit mask of SinkType values.
	 */
	public int getSourceFlags() {
		return getInt("event_sinks");
	}

	public int getDefaultUploadInterval() {
		return getInt("event_upload_interval");
	}

	// policy lifetime and refresh
	public int getExpiry() {
		return getInt("policy_expiry");
	}

	public long getExpiryTime() {
		// The same seconds as getExpiry, widened to long.
		return getExpiry();
	}

	public void setExpiry(int expiry) {
		putSetting("policy_expiry", String.valueOf(expiry));
	}

	public int getRefreshInterval() {
		return getInt("policy_refresh_interval");
	}

	public long getRefreshFrequency() {
		// Reads custompolicy_refresh_interval, a key apart from policy_refresh_interval.
		return getInt("custompolicy_refresh_interval");
	}

	public long getRefreshSeconds() {
		return getInt("channel_refresh_interval");
	}

	// enrollment
	public int getMaxNonces() {
		return getInt("max_nonces");
	}

	public int getContextShortInterval() {
		return getInt("context_short_interval");
	}

	public int getContextDayInterval() {
		return getInt("context_day_interval");
	}

	public long getContextUploadInterval() {
		return getInt("context_upload_interval");
	}

	public String getKeyTypes() {
		return get("key_types");
	}

	public String getFtParams() {
		return get("ft_params");
	}

	// telemetry
	public long getInstrumentationUploadFrequency() {
		// Like every long getter here, the value is parsed as an int and widened, so text beyond
		// int range reads as 0.
		return getInt("instru_upload_interval");
	}

	public long getInstrumentationSyncFrequency() {
		return getInt("instru_sync_interval");
	}

	public boolean isFcAggregationEnabled() {
		return isOn("fc_aggregation_enabled");
	}

	/**
	 * "component|count,..." (PolicyUtils.parseCountMap)
	 */
	public String getComponentToFlag() {
		return get("component_to_flag");
	}

	public String getEventThreshold() {
		return get("event_threshold");
	}

	// messaging
	public long getMessageFlushFrequency() {
		return getInt("msg_flush_interval");
	}

	public long getMessageAckFrequency() {
		return getInt("msg_ack_interval");
	}

	// exponential retry
	public boolean isRetryFeatureEnabled() {
		return isOn("exp_retry_feature");
	}

	public boolean isRetryEnabled() {
		return isOn("exp_retry_enabled");
	}

	/**
	 * Comma separated seconds.
	 */
	public String getRetryIntervals() {
		return get("exp_retry_intervals");
	}

	// scheduling
	public boolean isRandomizationEnabled() {
		return isOn("randomization_enabled");
	}

	public int getRandomizationHours() {
		return getInt("randomization_hours");
	}

	/**
	 * "min,max" in hours.
	 */
	public String getRandomizationRange() {
		return get("randomization_range");
	}

	public boolean isRandomizationReportEnabled() {
		return isOn("randomization_report");
	}

	/**
	 * The sch_ values are returned as raw strings; nothing here parses or checks them.
	 */
	public String getJobMinOs() {
		return get("sch_job_min_os");
	}

	public String getOverrideDeadlineSec() {
		return get("sch_override_deadline_sec");
	}

	public String getNetworkType() {
		return get("sch_network_type");
	}

	public String getRequiresCharging() {
		return get("sch_rqrs_charging");
	}

	public String getRequiresBatteryNotLow() {
		return get("sch_rqrs_battery_not_low");
	}
}
