/*
 * Decides whether an event is blocked by matching its component name against the excludes list of
 * a configured rule. configure stores the rule that shouldFilter later reads; until it is called,
 * every event passes. In strict mode a listed component is blocked, while in non-strict mode any
 * component not on the list is blocked, and either block is logged as an error. initialize,
 * matches and apply do nothing.
 */
package com.zenrivio.csp.internal.base.event.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFilter;
import com.zenrivio.csp.internal.base.event.EventFilterType;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;

public class ModuleFilter implements EventFilter
{
    private static final String TAG = "b";

    /**
     * Rule stored by configure and read only by shouldFilter; while it is null, shouldFilter
     * returns false for every event.
     */
    EventRule policy = null;

    @Override
    public EventFilterType getFilterType() {
        return EventFilterType.MODULE_FILTER;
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
        1. Receive Configured Event
        2. Check that its Enabled
        3. Check if its strict or non-strict
        4. Check that its not in configured policy excludes list
        5. Return value
        */

        boolean ret = false;

        if( policy == null )
            return ret;

        if( event == null )
            return ret;

        ArrayList<String> excludes = policy.getExcludes();

        if( excludes == null )
            return ret;

        // A null or empty list returns false before the mode is checked, so a non-strict rule with
        // no names does not end up blocking every event.
        if( excludes.isEmpty() )
            return ret;

        //check if module name in excludes
        String module = event.getComponent();

        // Events with a null or empty component pass in both modes.
        if( module == null )
            return ret;

        if( module.isEmpty() )
            return ret;

        boolean isPresent = false;

        for(String exclude : excludes) {

            // The comparison ignores case, so component "Login" matches the entry "login"; the
            // loop stops at the first hit.
            if( module.equalsIgnoreCase(exclude) ) {
                isPresent = true;
                break;
            }
        }

        // Strict mode treats the list as a block list and non-strict mode as an allow list; with
        // list [auth], a "pay" event passes when strict and is blocked when non-strict.
        if( policy.isStrict() ) {
            // block if it is present
            ret = isPresent;
            if( ret ) {
                LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module in Blacklist",event.getApplicationId(), event.getEventType(), module));
            }
        }
        else {
            // block if it is not present
            ret = ! isPresent;
            if( ret ) {
                LogHub.error(TAG, String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module not in whitelist",event.getApplicationId(), event.getEventType(), module));
            }
        }

        return ret;
    }

}
