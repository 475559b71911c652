/*
 * Blocks events by source id using a configured rule, and blocks every event while that rule is
 * inactive. configure stores the rule; until it is called, all events pass. For an active rule, an
 * event whose source id equals an entry of the rule's includes list, ignoring case, is blocked and
 * logged, and events without a source id pass. The filter reports its type as GENERAL_FILTER.
 */
package com.zenrivio.csp.internal.base.event.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFilter;
import com.zenrivio.csp.internal.base.event.EventFilterType;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;

public class SourceIdFilter implements EventFilter
{
    private static final String TAG = "a";

    EventRule policy = null;

    @Override
    public EventFilterType getFilterType() {
        return EventFilterType.GENERAL_FILTER;
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public void configure(EventRule policy) {
        this.policy = policy;
    }

    @Override
    public boolean matches(Event eventObj) {
        return false;
    }

    @Override
    public void apply(Event eventObj) {

    }

    @Override
    public boolean shouldFilter(Event event) {
       /*
		 * 1. Receive Configured Event
		 * 2. Check that its Enabled
		 * 3. Check if sourceid is present
		 * 4. Check that its not in configured policy excludes list
		 * 5. Return value
		 */

        boolean ret = false;

        if( policy == null )
            return ret;

        if( event == null )
            return ret;

        String eventType = event.getEventType();

        // The active check comes before the source id is read, so an inactive rule blocks even
        // events that have no source id.
        if( ! policy.isActive() ) {
            ret = true;
            LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s reason:Policy Disabled", event.getApplicationId(), eventType));
            return ret;
        }

        //check if sourceid in excludes
        String sourceId = event.getSourceId();

        // A null or empty source id passes, even when the list has entries.
        if( (sourceId == null) || (sourceId.isEmpty()) )
            return ret;

        // The list is read from getIncludes, and here its entries act as blocked ids; a null list
        // lets every source id pass.
        ArrayList<String> excludes = policy.getIncludes();

        if (excludes != null) {

            for (String exclude : excludes) {

                // For example, source id "WEB" matches the entry "web" and is blocked; the loop
                // stops at the first hit.
                if (sourceId.equalsIgnoreCase(exclude)) {
                    ret = true;
                    LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s sourceid:%s reason:sourceid block", event.getApplicationId(), eventType, sourceId));
                    break;
                }
            }
        }

        return ret;
    }

}
