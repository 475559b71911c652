/*
 * Parses one event definition from JSON and exposes its fields through getters. load fills the
 * fields from the keys eventcategory, eventid, intent_filter, eventappid and reciever. The parser
 * comes from createParser, which a subclass can override.
 */
package com.zenrivio.csp.internal.base.event2;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

public class EventDefinition
{

	private static final String	TAG	= "f";

	private String				eventCategory;
	private String				eventId;
	private String				intentFilter;
	private String				eventAppId;
	private String				receiver;

	public String getEventCategory()
	{
		return eventCategory == null ? "" : eventCategory;
	}

	/**
	 * Returns false after logging if parsing or any extraction throws. Fields assigned before the
	 * failure keep their new values, so a failed load can leave the object partly updated.
	 */
	public boolean load(String json)
	{
		JsonWrapper jw = createParser();
		try
		{
			jw.loadJson(json, false);
			this.eventCategory = jw.extractString("eventcategory", true, false, false);
			this.eventId = jw.extractString("eventid", true, false, false);
			this.intentFilter = jw.extractString("intent_filter", false, false, false);
			this.eventAppId = jw.extractStringOrNull("eventappid");
			this.receiver = jw.extractStringOrNull("reciever");
			return true;
		}
		catch (Exception e)
		{
			LogHub.error(TAG, "Exception in load :" + e.getMessage());
		}

		return false;
	}

	public String getEventId()
	{
		return this.eventId == null ? "" : this.eventId;
	}

	public String getIntentFilter()
	{
		return this.intentFilter == null ? "" : this.intentFilter;
	}

	public String getEventAppId()
	{
		return this.eventAppId == null ? "" : this.eventAppId;
	}

	/**
	 * Unlike the other getters, this one has no empty-string fallback and returns null when
	 * reciever was absent.
	 */
	public String getReceiver()
	{
		return this.receiver;
	}

	protected JsonWrapper createParser()
	{
		return new JsonWrapper();
	}

}
