/*
 * Blocks events larger than a limit taken from the configured rule. shouldFilter acts only when a
 * rule is set, the rule is negated and it is not match-all; in every other case the event passes.
 * The limit is read from getMinSize, and an event strictly larger than it is blocked and logged as
 * an error.
 */
package com.zenrivio.csp.internal.base.event.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFilter;
import com.zenrivio.csp.internal.base.event.EventFilterType;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.logging.LogHub;

public class SizeRestrictionFilter implements EventFilter
{
    private static final String TAG = "f";

    EventRule policy = null;

    @Override
    public EventFilterType getFilterType() {
        return EventFilterType.SIZE_RESTRICTION_FILTER;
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
		 * - Receive configured event
		 * - Check if policy is not disabled
		 * - Check matchall
		 * - Get event size
		 * - Check if max size < event size of event , if yes return true else false
		 */

        boolean ret = false;

        if( policy == null )
            return ret;

        if( event == null )
            return ret;

        // A rule that is not negated turns the size check off entirely.
        if( ! policy.isNegated() ) {
            return ret;
        }

        // A match-all rule also lets the event through without the size being read.
        if( policy.isMatchAll() ) {
            return ret;
        }

        long eventSize = event.getSize();

        // The comparison is strict: with a limit of 1024, an event of size 1024 passes and one of
        // size 1025 is blocked.
        if( eventSize > policy.getMinSize() ) {
            ret = true;
            LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s  size:%d reason:size greater than limit", event.getApplicationId(), event.getEventType(), eventSize));
        }

        return ret;
    }

}
