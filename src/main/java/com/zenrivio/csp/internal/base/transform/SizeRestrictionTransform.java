/*
 * Rejects oversize events. matches fires when the rule is negated and match-all and the event size
 * exceeds the rule's minimum size. apply then reports the rejection as an instru event sent
 * through the core event router, adding a JSON prefix of the event when the rule is sampled. It
 * then empties the event and sets its format to unknown, which makes shouldFilter return true.
 * Until configure supplies a rule, matches returns false and apply does nothing.
 */
package com.zenrivio.csp.internal.base.transform;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFilter;
import com.zenrivio.csp.internal.base.event.EventFilterType;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.event.EventSink;
import com.zenrivio.csp.internal.base.event.report.InstrumentationEvent;
import com.zenrivio.csp.internal.base.logging.LogHub;

public class SizeRestrictionTransform implements EventFilter
{
	private static final String logTag = "c";

	EventRule rule;

	@Override
	public EventFilterType getFilterType() {
		return EventFilterType.SIZE_RESTRICTION_TRANSFORM;
	}

	@Override
	public void initialize(Context context) {

	}

	@Override
	public void configure(EventRule config) {
		this.rule = config;
	}

	@Override
	public boolean matches(Event e) {
		if((rule == null) || (e == null)){
			return false;
		}

		if((rule.isNegated()) && (rule.isMatchAll()) && (e.getSize() > rule.getMinSize()))
		{
			LogHub.error(logTag, String.format("Transforming event for appid:%s eventtype:%s  size:%d reason:report rejected event", 
					e.getApplicationId(), e.getEventType(), e.getSize()));
			return true;
		}
		return false;
	}

	@Override
	public void apply(Event e) 
	{
		if((rule == null) || (e == null)) {
			return;
		}

		String json_part = "";
		if(rule.isSampled())
		{
			// The JSON is taken before the data is cleared below, so the prefix holds the rejected
			// event's content.
			String json = e.toJsonString(false);
			// Uses getTotalAcceptedSize only when it is positive and below getMinSize, otherwise 1000. For
			// example, max 500 with min 2000 gives 500, and max 0 gives 1000.
			int maxLen = (int)(rule.getTotalAcceptedSize() > 0 && rule.getTotalAcceptedSize() < rule.getMinSize() ? rule.getTotalAcceptedSize() : 1000);
			json_part = json.substring(0, Math.min(maxLen, json.length()));
		}				

		InstrumentationEvent intrEvt = new InstrumentationEvent();
		intrEvt.setApplicationId("e4924ad0-c513-11e3-be43-ef8523d0c858");
		intrEvt.setEventType("instru");
		intrEvt.setTimestamp(DeviceUtils2.getUnixTimeString());
		// Method name and message both carry the rejection code, event type and app id, for
		// example EV_RJTD:log:app1.
		intrEvt.setMethodName("EV_RJTD" + ":" + e.getEventType() + ":" + e.getApplicationId());
		intrEvt.setMessage("EV_RJTD" + ":" + e.getEventType() + ":" + e.getApplicationId());
		intrEvt.setAverageRequestSize(e.getSize());

		intrEvt.setAdditionalInfo(json_part);
		Event ev = intrEvt.build();

		EventSink rtr = CspCore.getEventRouter();

		// Without a router the report is lost, but the event is still emptied below.
		if(rtr != null)
		{
			rtr.submitEvent(ev);
		}

		e.getEventData().clear();
		e.getAttributes().clear();
		e.setFormat(EventFormat.unknown);

		return;
	}

	@Override
	public boolean shouldFilter(Event e) 
	{
		if((e == null) || (e.getFormat() == EventFormat.unknown))
		{
			return true;
		}
		return false;
	}
}
