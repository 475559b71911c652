package com.zenrivio.csp.internal.base.event;

import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure to hold information about events
 *
 */
public class Event {

	private static final String TAG = "a";

	HashMap<String,String> attributes;
	HashMap<String,String> eventData;
	String rawData;
	String name;
	EventFormat format;
	boolean enabled;
	HashMap<EventFilterType, Boolean> filterStates;
	
	/**
	 * Default constructor
	 */
	public Event() {
		// The default event has unknown format, is disabled and has no filters enabled.
		this(EventFormat.unknown, false);
	}
	
	/**
	 * Constructor where the format and enabled is known
	 * @param format
	 * @param enabled
	 */
	public Event(EventFormat format, boolean enabled) {
		this.format = format;
		this.enabled = enabled;
		// Only filterStates is created here, so isFilterEnabled needs no null check; attributes
		// and eventData stay null until parsed, set or put.
		this.filterStates = new HashMap<EventFilterType, Boolean>();
	}

	/**
	 * Creates json parser
	 * @return
	 */
	public JsonWrapper createParser() {
		return new JsonWrapper();
	}
	
	/**
	 * Parse the json into the attributes and the event data
	 * @param json
	 */
	private boolean parseJson(String json, boolean withRoot) {
		JsonWrapper parser = createParser();
		boolean success = false;
		try {
			parser.loadJson(json,false);
			// withRoot reads the string map under the "event" key, otherwise every top-level key.
			// Either result must be non-null, or the remove below throws and parsing fails.
			attributes = withRoot?parser.extractStringMapFiltered("event", true, true):parser.extractAllKeyValuesLower(true);
			// The nested event_data string is taken out of the attributes so it is not kept twice,
			// and is then parsed as its own JSON document.
			String ev = attributes.remove("event_data");
			if (ev != null) {
				// The same parser is reused. Without an event_data key, eventData keeps its
				// earlier value, which may be null.
				parser.loadJson(ev,false);
				eventData = parser.extractAllKeyValuesLower(false);
			}
			success = true;
		}
		catch (Exception e) {
			// Any exception is logged and reported as false, but attributes may already have been
			// replaced by then.
			LogHub.error(TAG, "Exception in loadFromJson :" + e.getMessage());
		}
		return success;
	}
	
	/**
	 * get the event format
	 * @return
	 */
	public EventFormat getFormat() {
		return format;
	}

	/**
	 * set the event format
	 * @param format
	 */
	public void setFormat(EventFormat format) {
		this.format = format;
	}
	
	/**
	 * create plain JSON object
	 * @return
	 */
	public JSONObject createJsonObject() {
		return new JSONObject();
	}
	
	/**
	 * retrieve as json
	 * @param withRoot
	 * @return
	 */
	public JSONObject toJson(boolean withRoot) {
		JSONObject json = null;
		JSONObject event, ed;
		json = createJsonObject();
		try {
			event = createJsonObject();
			if (eventData != null) {
				ed = createJsonObject();
				for (String key : eventData.keySet()) {
					ed.put(key, eventData.get(key));
				}
				// Attributes are written after event_data, so an attribute with that key replaces
				// the nested object.
				event.put("event_data", ed);
			}
			if (attributes != null) {
				for (String key : attributes.keySet()) {
					event.put(key, attributes.get(key));
				}
			}
			json.put("event", event);
			if (withRoot)
				return json;
			else {
				// Without a root, only the inner event object is returned. On a JSONException the
				// partly filled root object is returned whatever withRoot was.
				event = json.getJSONObject("event");
				return event;
			}
		}
		catch (JSONException ex) {
			LogHub.error(TAG, "Exception in toJSON " + ex.getMessage());
		}
		return json;
	}
	
	/**
	 * Mark a filter as enabled
	 * @param filterType
	 */
	public void enableFilter(EventFilterType filterType) {
		filterStates.put(filterType, true);
	}
	
	/**
	 * make to JSON
	 * @return
	 */
	public String toJsonString(boolean root) {
		JSONObject ev = toJson(root);
		return ev.toString();
	}
	
	/**
	 * 
	 * @param name the name of the attribute
	 * @param onlyIfAbsent only sets the value if it is absent
	 * @param data the attribute values for the key
	 */
	public void putAttribute(String name, String data, boolean onlyIfAbsent) {
		if (name == null || name.isEmpty()) return;
		// Presence is a key check, so a key mapped to null counts as present and is not
		// overwritten.
		if (onlyIfAbsent && hasAttribute(name)) {
			return;
		}
		if (attributes == null) {
			attributes = new HashMap<String,String>();
		}
		attributes.put(name, data);
	}

	/**
	 * Set the attributes
	 * @param data the attribute values
	 */
	public void setAttributes(HashMap<String, String> data) {
		// The map is stored as given, so later changes by the caller show through here.
		this.attributes = data;
	}
	
	/**
	 * Retrieve the attributes
	 * @return
	 */
	public HashMap<String,String> getAttributes() {
		return attributes;
	}

	/**
	 * Save the raw value of the event
	 * @param data
	 */
	public void setRawData(String data) {
		this.rawData = data;
	}

	/**
	 * Retrieve the raw data of the event
	 * @return
	 */
	public String getRawData() {
		return rawData;
	}
	
	/**
	 * Parse the incoming JSON data and create event
	 * @param data the data
	 * @param withRoot data contains enclosing root
	 */
	public boolean parseEvent(String data, boolean withRoot) {
		boolean success = false;

		success = parseJson(data, withRoot);
		if (!success) return false;
		// Only these three values are lowercased, which is why getApplicationId, getEventType and
		// getSourceId return lowercase. Other values keep their case.
		String[] toLower = { "applicationid","eventtype", "sourceid" };
		String temp;
		for (String key : toLower) {
			// attributes is non-null here, because parseJson only succeeds after calling remove on
			// it.
			if (attributes.containsKey(key)) {
				temp = attributes.get(key);
				if (temp != null) {
					attributes.put(key, temp.toLowerCase());
				}
			}
		}
		return true;
	}
	
	/** load the event from the json string and raw string
	 * @param jsonString the string form of the data
	 * @param rawData the raw data
	 * @return
	 */
	public boolean load(String jsonString, String rawData) {
		boolean success = parseEvent(jsonString,true);
		if (!success) return false;
		// Parsed data and rawData are kept even when false is returned for a null or empty
		// rawData.
		this.rawData = rawData;
		return StringUtils.isNotEmpty(rawData);
	}	
	
	/**
	 * Set the name of the event
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 
	 * @param name the name of the data
	 * @param onlyIfAbsent only sets the value if it is absent
	 * @param data the event data for the key
	 */
	public void putEventData(String name, String data, boolean onlyIfAbsent) {
		if (name == null || name.isEmpty()) return;
		if (onlyIfAbsent && hasEventData(name)) {
			return;
		}
		if (eventData == null) {
			eventData = new HashMap<String,String>();
		}
		eventData.put(name, data);
	}	
	
	/**
	 * Set event data
	 * @param data
	 */
	public void setEventData(HashMap<String,String> data) {
		this.eventData = data;
	}

	/**
	 * Determine if the given filter type is enabled
	 * @param type
	 * @return
	 */
	public boolean isFilterEnabled(EventFilterType type) {
		// Filters never enabled read as disabled.
		if (filterStates.containsKey(type)) {
			return filterStates.get(type).booleanValue();
		}
		return false;
	}
	
	/**
	 * Get the named attribute
	 * @param name
	 * @return
	 */
	public String getAttribute(String name) {
		if (attributes != null && attributes.containsKey(name)) {
			return attributes.get(name);
		}
		return null;
	}

	/**
	 * Get the event data
	 * @return
	 */
	public HashMap<String,String> getEventData() {
		return this.eventData;
	}

	/**
	 * Figure out if event contains an attribute
	 * @param name
	 * @return
	 */
	public boolean hasAttribute(String name) {
		return attributes != null && attributes.containsKey(name);
	}

	/**
	 * Get the name of the event
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the value referenced by name
	 */
	public String getEventDataValue(String name) {
		if (eventData != null && eventData.containsKey(name)) {
			return eventData.get(name);
		}
		return null;
	}

	/**
	 * Check if enabled
	 * @return
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Determine if this event has event data by the given name
	 * @param name
	 * @return
	 */
	public boolean hasEventData(String name) {
		return eventData != null && eventData.containsKey(name);
	}

	/**
	 * Get the size of the event
	 * @return
	 */
	public long getSize() {
		// Raw events count the characters of rawData only. Every other format, including unknown,
		// sums both maps and ignores rawData.
		if (format==EventFormat.raw) {
			return (rawData!=null)?rawData.length():0;
		}
		else {
			return StringUtils.totalStringLength(attributes)+StringUtils.totalStringLength(eventData);
		}
	}

	public String getApplicationId()
	{
		return getAttribute("applicationid");
	}

	public String getEventType()
	{
		return getAttribute("eventtype");
	}

	public String getSourceId()
	{
		return getAttribute("sourceid");
	}

	public String getTimestamp() {
		return getAttribute("timestamp");
	}

	public String getComponent() {
		String component = getAttribute("component");
		// An empty component counts as absent. The event data is consulted only for json format,
		// and the result is always lowercased.
		if (component != null && !component.isEmpty()) {
			return component.toLowerCase();
		}
		else {
			if (format == EventFormat.json) {
				component = getEventDataValue("component");
				return (component != null && !component.isEmpty()) ? component.toLowerCase() : null;
			}
		}
		return null;
	}	
}
