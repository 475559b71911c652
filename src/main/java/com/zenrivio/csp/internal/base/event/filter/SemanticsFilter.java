/*
 * Blocks events whose basic fields are malformed, without consulting any rule. shouldFilter
 * checks, in order, the application id, the event type, the timestamp and, for raw events, two
 * attributes. It returns true and logs the reason at the first failure. A null event, or one that
 * passes every check, returns false. configure stores a rule that shouldFilter never reads, and
 * initialize, matches and apply do nothing.
 */
package com.zenrivio.csp.internal.base.event.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFilter;
import com.zenrivio.csp.internal.base.event.EventFilterType;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.logging.LogHub;

public class SemanticsFilter implements EventFilter
{
    private static final String TAG = "e";

    EventRule policy = null;

    @Override
    public EventFilterType getFilterType() {
        return EventFilterType.SEMANTICS_FILTER;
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
		 * Schema checks
		 * 1. Validate appid
		 * 2. Check eventtype not empty
		 * 3. Check that timestamp not empty and valid (except for genappevent)
		 * 4. if event is of raw, check raw version is present and storage codes not empty
		 * 5. Everytime a verdict is reached, call LogHub log.error with reason of failure
		 */

        boolean ret = false;

        if( event == null )
            return ret;

        String appid = event.getApplicationId();
        String eventType = event.getEventType();

        // Whether appid is valid is decided by CspSetup.isValidName; a failure blocks the event
        // before any other field is examined.
        if( ! CspSetup.isValidName(appid) ) {
            ret = true;
            LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s  reason:appid empty or greater than 64", appid, eventType));
            return ret;
        }

        // A null or empty event type blocks the event, which also guarantees that eventType is
        // non-null for the equalsIgnoreCase call below.
        if( ! StringUtils.isNotEmpty(eventType) ) {
            ret = true;
            LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s  reason:eventtype empty", appid, eventType));
            return ret;
        }

        // Events of type genappevent, in any letter case, skip the timestamp check. For all other
        // types a null, empty or "0" timestamp blocks the event, while any other text passes, even
        // if it is not a number.
        if( ! eventType.equalsIgnoreCase("genappevent") ) {
            String timestamp = event.getTimestamp();
            if( (timestamp == null) || timestamp.isEmpty() || timestamp.equals("0") ) {
                ret = true;
                LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s  reason:timestamp empty or invalid", appid, eventType));
                return ret;
            }
        }

        // Only raw events need the rawversion and storage_code attributes; both must be non-empty,
        // and rawversion is checked first.
        if( event.getFormat() == EventFormat.raw )
        {
            String rVer = event.getAttribute("rawversion");

            if( ! StringUtils.isNotEmpty(rVer) ) {
                ret = true;
                LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s  reason:rawVersion empty", appid, eventType));
                return ret;
            }

            String storCode = event.getAttribute("storage_code");
            if( ! StringUtils.isNotEmpty(storCode) ) {
                ret = true;
                LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s  reason:storagecodes empty", appid, eventType));
                return ret;
            }
        }

        return ret;
    }

}
