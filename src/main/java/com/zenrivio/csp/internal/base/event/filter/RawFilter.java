package com.zenrivio.csp.internal.base.event.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFilter;
import com.zenrivio.csp.internal.base.event.EventFilterType;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.logging.LogHub;

/**
 * Blocks raw-format events unless the policy marks raw as required. Non-raw events always pass.
 */
public class RawFilter implements EventFilter
{
    private static final String TAG = "c";

    EventRule policy = null;

    @Override
    public EventFilterType getFilterType() {
        return EventFilterType.RAW_FILTER;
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
		 * - Receive event and policy
		 * - Check if its enabled and event format (raw)
		 * - If event is raw then check policy include property - isrequired
		 * - return true if eventformat is raw and isrequired is false
		 */

        boolean ret = false;

        if( policy == null )
            return ret;


        if( event == null )
            return ret;

        // Both conditions must hold. A raw event passes when isRequired is true.
        if ((event.getFormat() == EventFormat.raw) && (! policy.isRequired())) {
            ret = true;
            LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s reason:raw disabled", event.getApplicationId(), event.getEventType()));
        }

        return ret;
    }

}
