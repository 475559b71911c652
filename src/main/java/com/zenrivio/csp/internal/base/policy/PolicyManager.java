/*
 * Turns a policy JSON into a PolicySettings and derives one EventRule per event type from it.
 * loadPolicy reads policy_id, policy_version and policy_general_settings, merging them with the
 * settings of any earlier load so keys missing from the new policy are kept. getAnalyticsConfig
 * builds the rule map lazily under a static lock. That build combines default upload targets from
 * source flags, the event type list, the event filter string, and per-event setting keys with a
 * generic "re" fallback. toJson writes the id, version and merged settings back out. settings must
 * be set, by a load or setSettings, before rules are built or toJson runs.
 */
package com.zenrivio.csp.internal.base.policy;

import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.analytics.upload.SinkType;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyManager {

	private static final String TAG = "g";

	/**
	 * Keyed by event type name; filled only by buildConfigs and never cleared, so a later
	 * loadPolicy does not change rules already built.
	 */
	HashMap<String, EventRule> analyticsConfigs = new HashMap<String, EventRule>();
	/**
	 * Returned by getAnalyticsConfig for any type without its own entry; buildConfigs replaces it
	 * with an inactive rule.
	 */
	EventRule defaultConfig = new EventRule();

	private PolicySettings settings;
	private JSONObject rawJson;
	private String policyId;
	private String policyVersion;
	/**
	 * Static and fair, so it is shared by every PolicyManager instance; only getAnalyticsConfig
	 * takes it.
	 */
	private static ReentrantLock lock = new ReentrantLock(true);

	// event specific key first, then the generic "re" key
	private String lookupSetting(String prefix, String suffix) {

		// Returns null when either part is empty or the settings map is missing or empty; settings
		// itself must be non-null here.
		if (!StringUtils.isNotEmpty(prefix) || !StringUtils.isNotEmpty(suffix)) {
			return null;
		}

		if (settings.getSettingsMap() == null || settings.getSettingsMap().isEmpty()) {
			return null;
		}
		String val = null;
		String key = null;

		// The event-specific key wins over the generic one. For prefix "log" and suffix
		// "_event_enabled", "log_event_enabled" is tried, then "re_event_enabled", and the first
		// non-empty value is returned.
		ArrayList<String> toTry = new ArrayList<String>();
		toTry.add(prefix + suffix);
		toTry.add("re" + suffix);

		for (String lookup : toTry) {
			key = lookup;
			val = settings.getSettingsMap().get(key);
			if (StringUtils.isNotEmpty(val)) {
				return val;
			}
		}

		return null;
	}

	/**
	 * Every known type starts with an empty include list. The filter is a comma-separated list of
	 * rules, each either "item", which applies to all types, or "item:type1|type2". For
	 * "crash,net:log|warning", every type gets "crash" and only log and warning also get "net".
	 * Type names not in the list are ignored, names are trimmed, and a rule with more than one
	 * colon leaves eventTypes null and is skipped.
	 */
	private HashMap<String, ArrayList<String>> buildEventFilterMap(ArrayList<String> types) {

		HashMap<String, ArrayList<String>> filtersForIncludes = new HashMap<String, ArrayList<String>>();
		if (types == null) {
			return filtersForIncludes;
		}

		for (String type : types) {
			filtersForIncludes.put(type, new ArrayList<String>());
		}
		// log:name,event:name
		String filterEvent = settings.getEventFilter();
		if (filterEvent == null || filterEvent.isEmpty()) {// no event filter
			// specified
			return filtersForIncludes;
		}
		String[] rules = filterEvent.split(",");
		for (String rule : rules) {
			String eventTypes[] = null;
			String ruleItem = "";
			if (!rule.isEmpty()) {
				String items[] = rule.split(":");
				if (items.length == 1) {// event:name default for all

					eventTypes = types.toArray(new String[types.size()]);
					ruleItem = items[0];
				} else if (items.length == 2) {
					ruleItem = items[0];
					String filterTypes = items[1];
					// A rule such as ":log" or "net:" has an empty side and is skipped.
					if (StringUtils.isNotEmpty(ruleItem) && StringUtils.isNotEmpty(filterTypes)) {
						eventTypes = filterTypes.split("\\|");
					} else {
						continue;
					}
				}

				if (eventTypes != null && ruleItem != null) {
					for (String type : eventTypes) {
						if (type != null && filtersForIncludes.containsKey(type.trim())) {
							filtersForIncludes.get(type.trim()).add(ruleItem.trim());
						}
					}
				}
			}
		}

		return filtersForIncludes;
	}

	/**
	 * Copies each key of old that newer lacks into newer, so newer's values win on shared keys. It
	 * changes newer in place and returns it, e.g. old {"a":1,"b":2} with newer {"b":3} gives
	 * {"a":1,"b":3}. Any exception, including a null argument, is logged and yields null.
	 */
	private JSONObject mergeJson(JSONObject old, JSONObject newer) {

		try {
			Iterator<String> iterator = old.keys();
			String key;
			while (iterator.hasNext()) {
				key = iterator.next();
				if (!newer.has(key)) {
					newer.put(key, old.get(key));
				}
			}
			return newer;

		} catch (Exception e) {
			LogHub.error(TAG, "Exception in mergeSimilarJSON :" + e.getMessage());
			return null;
		}

	}

	/**
	 * First copies the global settings onto the rule, then overrides single fields from per-event
	 * or "re" keys found by lookupSetting. A field whose key is absent keeps the value the rule
	 * already had.
	 */
	private void applyAppSettings(final String eventName, EventRule config) {

		String val;
		config.setName(policyId);
		config.setIgnored(settings.getIgnored());
		config.setMatchAll(settings.isMatchAll());
		config.setMinSize(settings.getMinSize());
		// Minimum size is clamped up to 2048, e.g. a configured 1000 becomes 2048.
		if (config.getMinSize() < 2 * 1024) {// should at least be 2k
			config.setMinSize(2 * 1024);
		}
		config.setSampled(settings.isSampled());
		config.setMaxSize(settings.getMaxSize());
		config.setLimit(settings.getLimit());

		val = lookupSetting(eventName, "_event_enabled");
		if (val != null) {
			// The event is active only when both the global enabled flag and the per-event flag
			// are true.
			config.setActive(settings.isEnabled() && parseEnabledFlag(val));
		}

		val = lookupSetting(eventName, "_arefilters_blacklist");
		if (val != null) {
			config.setStrict(parseEnabledFlag(val));
		}

		val = lookupSetting(eventName, "_enable_raw");
		if (val != null) {
			config.setRequired(parseEnabledFlag(val));
		}
		val = lookupSetting(eventName, "_enable_jsontoraw");
		if (val != null) {
			config.setExact(parseEnabledFlag(val));
		}

		val = lookupSetting(eventName, "_event_upload_interval");
		if (val != null) {
			// Any negative parsed interval is normalised to -1.
			config.setPriority(StringUtils.parseIntOrMinusOne(val));
			if (config.getPriority() < 0) {
				config.setPriority(-1);
			}
		}

		val = lookupSetting(eventName, "_modules_filter");
		if (val != null) {
			ArrayList<String> modules = JsonWrapper.parseStringArray(val);
			if (modules != null) {
				config.setExcludes(modules);
			}
		}

		val = lookupSetting(eventName, "_regex_filter");
		if (val != null) {
			config.loadRuleSet(val);
		}

		val = lookupSetting(eventName, "_upload_url");
		if (val != null) {
			// use the urls specified here , if null use the default one
			ArrayList<String> types = JsonWrapper.parseStringArray(val);
			if (types != null) {
				config.setTypes(types);
			}
		}

		val = lookupSetting(eventName, "_raw_columnnames");
		if (val != null) {
			ArrayList<String> tmp = JsonWrapper.parseStringArray(val);
			if (tmp != null) {
				config.setSources(tmp);
			}
		}

	}

	/**
	 * An integer counts as true only when positive ("1" is true, "0" and "-3" are false).
	 * Non-numeric text falls back to Boolean.parseBoolean, so "TRUE" is true and "yes" is false.
	 */
	private boolean parseEnabledFlag(String enabled) {

		try {
			int val = Integer.parseInt(enabled);
			return val > 0;
		} catch (NumberFormatException e) {
			return Boolean.parseBoolean(enabled);
		} catch (Exception e) {
			LogHub.error(TAG, "Exception in isItemEnabled :" + e.getMessage());
			return false;
		}
	}

	/**
	 * Old settings JSON and map are captured before settings is replaced, so the merge sees the
	 * previous policy. rawJson, policyId and policyVersion are assigned before later steps can
	 * throw. As a result, a load that returns false may still have changed them.
	 */
	private boolean loadPolicy(JSONObject jsonObject) {
		if (jsonObject == null) {
			LogHub.error(TAG, "null object passed in load");
			return false;
		}
		JSONObject mergedSettings = null;
		JSONObject newSettings;
		HashMap<String, String> oldSettings = null;
		JsonWrapper json = createJsonHelper();
		try {
			json.setJson(jsonObject);
			rawJson = json.getJson(); // cache the original object

			policyId = json.extractString("policy_id", true, false, false);
			policyVersion = json.extractString("policy_version", true, false, false);

			// copy old settings

			newSettings = json.extractJsonObject("policy_general_settings", false, false);

			if (settings != null) {
				mergedSettings = settings.getJson(); // old settings
				// copy all other simple settings from the last old
				oldSettings = settings.getSettingsMap();

				// Both the new settings and the previous JSON feed the merge, and newSettings is
				// changed in place. If the merge returns null, the plain new settings are used
				// instead.
				mergedSettings = mergeJson(mergedSettings, newSettings);
			}

			if (mergedSettings == null) {
				mergedSettings = newSettings;
			}

			settings = createSettings();
			settings.setJson(mergedSettings);
			// The previous policy's flat settings map is combined with the new one through
			// StringUtils.mergeMaps.
			if (oldSettings != null && !oldSettings.isEmpty()) {
				HashMap<String, String> mergedSettingsMap = StringUtils.mergeMaps(oldSettings, settings.getSettingsMap());
				settings.setSettingsMap(mergedSettingsMap);
			}

			return true;
		} catch (Exception e) {
			LogHub.error(TAG, "Exception in load :" + e.getMessage());
			return false;
		}
	}

	private void buildConfigs() {
		// Rules are built once per instance; later calls return at once even if a new policy was
		// loaded.
		if (!analyticsConfigs.isEmpty()) {
			return;
		}

		ArrayList<String> defaultUrls = new ArrayList<String>();

		// Source flags form a bitmask: each SinkType bit that is set adds its server to the
		// default upload targets, so both bits set yields two URLs.
		int sources = settings.getSourceFlags();

		if ((sources & SinkType.Flume.getValue()) != 0) {
			// add to default
			defaultUrls.add(ServerName.SERVER_DATA_ANALYTICS_FLUME.toString());
		}

		if ((sources & SinkType.MSMQ.getValue()) != 0) {
			defaultUrls.add(ServerName.SERVER_DATA_ANALYTICS.toString());
		}

		ArrayList<String> ignored = StringUtils.stringToList(settings.getIgnoredString(), ",");
		defaultConfig = new EventRule();
		defaultConfig.setName(policyId);
		defaultConfig.setActive(false);
		defaultConfig.setPriority(86400);
		defaultConfig.setTypes(defaultUrls);
		defaultConfig.setLimit(settings.getLimit());
		defaultConfig.setIgnored(ignored);

		// A non-empty re_upload_url array replaces the defaults for defaultConfig only. Per-event
		// rules reach the same key through the "re" fallback in applyAppSettings.
		String val = StringUtils.mapGet(settings.getSettingsMap(), "re_upload_url");
		if (val != null && !val.isEmpty()) {
			ArrayList<String> urls = JsonWrapper.parseStringArray(val);
			if (urls != null && !urls.isEmpty()) {
				defaultConfig.setTypes(urls);
			}
		}

		// Must run before the loop, because collectEventTypes writes the enabled and interval keys
		// that applyAppSettings then reads.
		ArrayList<String> allTypes = collectEventTypes();
		HashMap<String, ArrayList<String>> filtersForIncludes = buildEventFilterMap(allTypes);

		if (allTypes == null) {
			return;
		}

		for (String eventtype : allTypes) {
			EventRule rule = new EventRule();
			applyAppSettings(eventtype, rule);

			ArrayList<String> filters = filtersForIncludes.get(eventtype);
			if (filters != null) {
				rule.setIncludes(filters);
			}
			// Replaces the ignored value that applyAppSettings copied from settings.getIgnored
			// with the list parsed from the ignored string.
			rule.setIgnored(ignored);
			// A rule with no usable _upload_url falls back to the default targets from the source
			// flags.
			if ((rule.getTypes() == null) || (rule.getTypes().isEmpty())) {
				rule.setTypes(defaultUrls);
			}
			analyticsConfigs.put(eventtype, rule);
		}
	}

	/**
	 * Returns six built-in types plus those in settings' event type string, lowercased, with the
	 * format "name[:interval],...". Each listed name gets name_event_enabled set to "1". It also
	 * gets an upload interval key, but only if none exists yet. For "Crash:60,net", crash gets
	 * interval 60 and net the default.
	 */
	private ArrayList<String> collectEventTypes() {
		ArrayList<String> types = new ArrayList<String>();
		types.add("log");
		types.add("warning");
		types.add("exception");
		types.add("instru");
		types.add("tracking");
		types.add("genappevent");

		String val = settings.getEventTypes();

		if (val != null && !val.isEmpty()) {
			String[] eventTypes = val.toLowerCase().trim().split(",");
			for (String eventType : eventTypes) {
				String[] eachEventType = eventType.split(":");
				if (eachEventType.length > 0) {
					String eventEnabled = String.format("%s_event_enabled", eachEventType[0].trim());
					String key = String.format("%s_event_upload_interval", eachEventType[0].trim());
					types.add(eachEventType[0].trim());
					getSettings().putSetting(eventEnabled, "1");

					/*
					 * Do not change upload interval as we could be over riding
					 * the event configurations to default.
					 */
					if ((getSettings().getSettingsMap() != null) && (!getSettings().getSettingsMap().containsKey(key))) {
						int upload_interval = -1;
						if (eachEventType.length == 2) {

							try {
								// Non-numeric intervals are logged and left at -1, which, like an
								// explicit -1, is replaced by the default interval.
								upload_interval = Integer.valueOf(eachEventType[1].trim());
							} catch (NumberFormatException e) {
								LogHub.error(TAG, e.getMessage());
							}
						}

						if (upload_interval == -1) {
							upload_interval = getSettings().getDefaultUploadInterval();
						}
						getSettings().putSetting(key, String.valueOf(upload_interval));

					}
				}
			}
		}
		return types;
	}

	public String toJsonString() {
		JSONObject json = toJson();
		if (json != null)
			return json.toString();

		return null;
	}

	public void setSettings(PolicySettings settings) {
		this.settings = settings;
	}

	/**
	 * Invalid JSON is logged at debug level, including the whole input string, and returns false
	 * without touching current state.
	 */
	public boolean loadFromString(String jsonString) {

		try {
			JSONObject json = new JSONObject(jsonString);
			return loadPolicy(json);
		} catch (JSONException e) {
			LogHub.debug(TAG, "Exception in loading json :" + jsonString);
			return false;
		}
	}

	public boolean loadFromJson(JSONObject json) {
		return loadPolicy(json);
	}

	/**
	 * Returns null if a put throws JSONException; a null policyId or policyVersion is left out of
	 * the output.
	 */
	public JSONObject toJson() {
		try {

			JSONObject json = createJsonObject();
			json.put("policy_id", policyId);
			json.put("policy_version", policyVersion);

			json.put("policy_general_settings", settings.getJson());

			return json;
		} catch (JSONException e) {
			return null;
		}
	}

	public void setPolicyId(String id) {
		this.policyId = id;
	}

	public String getPolicyId() {
		return this.policyId;
	}

	public void setPolicyVersion(String version) {
		this.policyVersion = version;
	}

	/**
	 * The shared rule instance stored in the map is returned, not a copy; unknown or null types
	 * get defaultConfig.
	 */
	public EventRule getAnalyticsConfig(String type) {

		lock.lock();
		EventRule rule = null;
		try {
			buildConfigs();
			rule = (analyticsConfigs.get(type) != null) ? analyticsConfigs.get(type) : defaultConfig;
			return rule;
		} finally {
			lock.unlock();
		}
	}

	public PolicySettings getSettings() {
		return settings;
	}

	/**
	 * These public factories are what loadPolicy and toJson use, so a subclass can substitute its
	 * own objects.
	 */
	public JsonWrapper createJsonHelper() {
		return new JsonWrapper();
	}

	public PolicySettings createSettings() {
		return new PolicySettings();
	}

	public JSONObject createJsonObject() {
		return new JSONObject();
	}

	public JSONObject getRawJson() {
		return rawJson;
	}

}
