/*
 * Normalizes an event to a fixed schema. apply stamps fixed attributes and trims the attribute map
 * to commonFields. For JSON events it also lowercases known data keys and keeps only the data keys
 * that keysFor allows for the event type. normalizeKeys must run before that data trim, because
 * filterMap matches keys by exact case. matches always returns true and shouldFilter always
 * returns false, so this filter never drops an event; initialize and configure do nothing.
 */
package com.zenrivio.csp.internal.base.transform;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFilter;
import com.zenrivio.csp.internal.base.event.EventFilterType;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SemanticsTransform implements EventFilter
{
	private static final String logTag = "b";
	/**
	 * Picks the allowed data keys by event type. "*" gives a list that contains every key of the
	 * other two lists. log, exception, warning and tracking, in any case, give the log set, and
	 * instru or instrumentation give the metrics set. Any other type gives an empty list, which
	 * filterMap treats as keep everything.
	 */
	private ArrayList<String> keysFor(String event)
	{
		ArrayList<String> values = new ArrayList<>();

		// Both maps serve only as lookup sets of lowercase type names; their values are never
		// read.
		HashMap<String, String> m1 = new HashMap<>();
		m1.put("log", "log");
		m1.put("exception", "exception");
		m1.put("warning", "warning");
		m1.put("tracking", "tracking");

		HashMap<String, String> m2 = new HashMap<>();
		m2.put("instru", "instru");
		m2.put("instrumentation", "instrumentation");

		if (event.equals("*"))
		{
			values.add("datacenter");
			values.add("machinename");
			values.add("component");
			values.add("methodname");
			values.add("mintime");
			values.add("maxtime");
			values.add("avgtime");
			values.add("percent50time");
			values.add("percent80time");
			values.add("percent95time");
			values.add("callcount");
			values.add("refreshtimerinterval");

			values.add("vendorid");

			values.add("additionalinfo");
			values.add("appdomainname");
			values.add("callduration");
			values.add("callingapplication");
			values.add("createdby");
			values.add("errorid");
			values.add("logreferenceid");
			values.add("logtype");
			values.add("message");
			values.add("priority");
			values.add("requestcontext");
			values.add("responsecontext");
			values.add("severity");
			values.add("stacktrace");

			values.add("statedata");

			values.add("url");



			//all
			values.add("epochtime");
			values.add("applicationname");
			values.add("averagerequestsize");

		}
		else if (m1.containsKey(event.toLowerCase()))// log, exception, warning/tracking
		{
			values.add("additionalinfo");
			values.add("appdomainname");
			values.add("callduration");
			values.add("callingapplication");
			values.add("component");
			values.add("createdby");
			values.add("datacenter");
			values.add("errorid");
			values.add("logreferenceid");
			values.add("logtype");
			values.add("machinename");
			values.add("message");
			values.add("methodname");
			values.add("priority");
			values.add("requestcontext");
			values.add("responsecontext");
			values.add("severity");
			values.add("stacktrace");
			values.add("statedata");
			values.add("url");
			values.add("vendorid");

			//all
			values.add("epochtime");
			values.add("applicationname");
		}
		else if (m2.containsKey(event.toLowerCase()))
		{
			values.add("additionalinfo");
			values.add("datacenter");
			values.add("machinename");
			values.add("component");
			values.add("methodname");
			values.add("mintime");
			values.add("maxtime");
			values.add("avgtime");
			values.add("percent50time");
			values.add("percent80time");
			values.add("percent95time");
			values.add("callcount");
			values.add("refreshtimerinterval");
			values.add("errorid");

			values.add("vendorid");

			values.add("averagerequestsize");

			//all
			values.add("message");
			values.add("severity");
			values.add("epochtime");
			values.add("applicationname");
		}

		return values;
	}

	/**
	 * Builds a new map holding only the listed keys the map contains, by exact-case match. A null
	 * or empty key list returns the original map, and a null map returns null. Example:
	 * {message=a, Foo=b} with keys [message, severity] gives {message=a}.
	 */
	private HashMap<String, String> filterMap(HashMap<String, String> map, ArrayList<String> valuesToKeep)
	{
		if ((valuesToKeep == null) || (valuesToKeep.isEmpty()))
		{
			return map;
		}

		if (map == null)
		{
			return map;
		}

		HashMap<String, String> newmap = new HashMap<>();

		for (String key : valuesToKeep)
		{
			if (map.containsKey(key))
			{
				newmap.put(key, map.get(key));
			}
		}

		return newmap;
	}

	/**
	 * Attribute names kept by apply; every other attribute is dropped. rawversion, fieldnames and
	 * storage_code match attributes RawTransform sets, so those survive the trim.
	 */
	private ArrayList<String> commonFields()
	{
		ArrayList<String> values = new ArrayList<>();
		values.add("applicationid");
		values.add("eventtype");
		values.add("timestamp");
		values.add("sourceid");
		values.add("emailid");
		values.add("profileid");
		values.add("userid");
		values.add("profileuid");
		values.add("groupid");
		values.add("category");
		values.add("processid");
		values.add("eventid");
		values.add("eventseverity");
		values.add("eventsource");
		values.add("csp_evtcr_time");
		values.add("initiator");
		values.add("channelid");
		values.add("csp_version");
		values.add("platform");
		values.add("rawversion");
		values.add("fieldnames");
		values.add("storage_code");
		return values;
	}

	/**
	 * Lowercases only keys whose lowercase form is in the "*" list and leaves other keys as they
	 * are. For example, {Message=x, MyKey=y} becomes {message=x, MyKey=y}. If two keys differ only
	 * in case, whichever comes later in iteration order wins.
	 */
	private void normalizeKeys(Event e) 
	{
		// lowercase event data keys that are known field names
		ArrayList<String> keys = keysFor("*");
		Set<String> allowedKeys = new HashSet<>(keys);

		HashMap<String, String> tmpmap = new HashMap<>();

		if (e.getEventData() == null)
		{
			return;

		}

		for (String key : e.getEventData().keySet()) 
		{
			String lowercasekey = (key == null) ? key : key.toLowerCase();
			if (allowedKeys.contains(lowercasekey))
			{
				tmpmap.put(lowercasekey, e.getEventData().get(key));
			}
			else
			{
				tmpmap.put(key, e.getEventData().get(key));
			}
		}

		// Keys are rebuilt into a new map because the original's keys cannot be changed while it
		// is being iterated.
		e.setEventData(tmpmap);
	}

	@Override
	public EventFilterType getFilterType() {
		return EventFilterType.SEMANTICS_TRANSFORM;
	}

	@Override
	public void initialize(Context context) {

	}

	@Override
	public void configure(EventRule config) {

	}

	@Override
	public boolean matches(Event e) {
		return true;
	}

	@Override
	public void apply(Event e) 
	{
		if(e == null) {
			return;
		}
		String et = e.getEventType();

		if(!StringUtils.isNotEmpty(et)) {
			return;
		}
		// Only the attribute changes; et keeps its original value, and keysFor maps
		// "instrumentation" to the same set as instru.
		if (et.equalsIgnoreCase("instrumentation"))
		{
			e.putAttribute("eventtype", "instru", false);
		}

		// Each stamped name is in commonFields, so these attributes survive the trim on the next
		// step.
		e.putAttribute("sourceid", "NULL", true);
		e.putAttribute("csp_evtcr_time", DeviceUtils2.getTimeAndOffsetSum(), true);
		e.putAttribute("initiator", "CSP_SDK", true);
		e.putAttribute("csp_version", CspSetup.getVersionName(), true);
		e.putAttribute("platform", DeviceUtils2.getPlatform() + "|" + DeviceUtils2.getOsVersion(), true);

		e.setAttributes(filterMap(e.getAttributes(), commonFields()));

		// Raw and other formats keep their event data untouched.
		if (e.getFormat() == EventFormat.json)
		{
			normalizeKeys(e);
			e.setEventData(filterMap(e.getEventData(), keysFor(et)));
		}

		return;
	}

	@Override
	public boolean shouldFilter(Event e) {
		return false;
	}
}
