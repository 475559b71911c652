/*
 * Decides whether a non-raw event is blocked by testing it against the regular-expression patterns
 * of a configured rule. shouldFilter builds a copy of the event with lower-cased data keys, then
 * evaluates the patterns in order through evaluateRule, which calls allPatternsMatch or
 * anyPatternMatches on the header map (attributes) and on the data map; the first matching pattern
 * ends the loop. Patterns whose evaluation throws are counted as invalid and skipped. In strict
 * mode a match blocks the event, and in non-strict mode a missing match blocks it; until configure
 * sets a rule, every event passes.
 */
package com.zenrivio.csp.internal.base.event.filter;

import android.content.Context;

import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFilter;
import com.zenrivio.csp.internal.base.event.EventFilterType;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventPattern;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexFilter implements EventFilter
{
    private static final String TAG = "d";

    /**
     * Rule providing the pattern set and the strict flag; while it is null, shouldFilter returns
     * false.
     */
    EventRule policy = null;

    @Override
    public EventFilterType getFilterType() {
        return EventFilterType.REGEX_FILTER;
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

        boolean ret = false;

        if( event == null )
            return ret;

        if( policy == null )
            return ret;

        // Raw events are never tested against patterns and always pass this filter.
        if ((event.getFormat() == EventFormat.raw))
            return ret;

        if ((policy.getRuleSet() == null))
            return ret;

        if ((policy.getRuleSet().isEmpty()))
            return ret;

        /*
        1. Receive Configured Event
        2. Check that its Enabled
        3. Check event format == json
        4. Get rule and reglar expression
        5. Check if ALL or ANY
        6. gt all key
     */

        String module = event.getComponent();
        // Counts the patterns whose evaluation threw; if it reaches the pattern count, the event
        // passes.
        int invalid = 0;
        // After the loop, this holds the result of the matching pattern, or of the last pattern
        // evaluated when none matched.
        Result<Boolean> patternMatch = new Result<Boolean>();;

        //lowercase data
        Event lEvent = new Event();
        // The working copy keeps the format and attributes as they are but lower-cases every data
        // key, so a data key in a pattern is only found if it is written in lower case; for
        // example, event key "UserId" is stored as "userid".
        lEvent.setFormat(event.getFormat());

        lEvent.setAttributes(event.getAttributes());

        HashMap<String, String> eventData = event.getEventData();

        if (eventData != null) {
            for (String key : eventData.keySet()) {

                String attribName = key;

                // A null key is copied as null instead of being lower-cased, which avoids calling
                // toLowerCase on null.
                if (key == null) {
                    key = attribName;
                } else {
                    key = key.toLowerCase();
                }

                // The value is read with the original key, because the source map still holds the
                // key in its original case.
                String value = eventData.get(attribName);
                lEvent.putEventData(key, value, false);
            }
        }

        ArrayList<EventPattern> patterns = policy.getRuleSet().getPatterns();

        for( EventPattern pattern : patterns) {

            patternMatch = evaluateRule(lEvent, pattern);

            // A failed Result means evaluateRule caught an exception, such as an invalid
            // expression or a missing map.
            if( !patternMatch.isSuccess() ) {
                invalid++;
                LogHub.error(TAG, "Regex rule invalid :" + pattern.getId() );
            }
            else if( (patternMatch.getValue() != null) && patternMatch.getValue() ) {
                LogHub.info(TAG, String.format(" regex match : appid:%s eventtype:%s module:%s regexrule:%s",event.getApplicationId(), event.getEventType(), module, pattern.getId()));
                break;
            }
        }

        // If three patterns all throw, invalid is 3 and the event passes in either mode; an empty
        // pattern list gives 0 == 0 and also passes.
        if( invalid == patterns.size() ) {
            LogHub.info(TAG, String.format("All rules invalid for : appid:%s eventtype:%s module:%s",event.getApplicationId(), event.getEventType(), module));
            return ret;
        }

        boolean patternMatched = false;

        if( patternMatch.getValue() != null )
            patternMatched = patternMatch.getValue();

        // Only the final patternMatch is used here, so a match by any earlier pattern has already
        // ended the loop and is what gets judged.
        if( policy.isStrict() ) {
            // block if pattern matches
            ret = patternMatched;
            if( ret ) {
                LogHub.info(TAG, String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module in Blacklist",event.getApplicationId(), event.getEventType(), module));
            }
        }
        else {
            // block if no pattern matched
            ret = (patternMatch.getValue() != null) && ! patternMatched;
            if( ret ) {
                LogHub.info(TAG, String.format("blocked event for appid:%s eventtype:%s module:%s reason:Module not in whitelist",event.getApplicationId(), event.getEventType(), module));
            }
        }

        return ret;
    }

    /**
     * Starts with success true and value false. In AND mode the data patterns are checked only if
     * every header pattern matched, and the value becomes the data result. In ANY mode a header
     * match returns true at once, and otherwise the value is the data result. Any exception, such
     * as a bad expression or a null map or value, sets success to false.
     */
    private Result<Boolean> evaluateRule(Event event, EventPattern pattern) {
        Result<Boolean> ret = new Result<Boolean>();
        ret.setValue(false);
        ret.setSuccess(true);

        try {
            //pattern match will be supplied as attributes, event will be instance of attributes

            if( pattern.isAndMatch() ) {
                boolean headerMatch = allPatternsMatch(event.getAttributes(), pattern.getHeader());

                if( ! headerMatch ) {
                    //already false
                    return ret;
                }

                boolean dataMatch = allPatternsMatch(event.getEventData(), pattern.getData());

                ret.setValue(dataMatch);
            }
            else {
                //ANY Match

                boolean headerMatch = anyPatternMatches(event.getAttributes(), pattern.getHeader());
                if( headerMatch ) {
                    ret.setValue(true);
                    return ret;
                }

                boolean dataMatch = anyPatternMatches(event.getEventData(), pattern.getData());

                ret.setValue(dataMatch);
            }
        }
        catch(Exception e) {
            ret.setSuccess(false);
        }


        return ret;
    }

    /**
     * Pattern keys that are absent from the event are skipped. Each present value is tested
     * case-insensitively with find, so a substring is enough: "err" matches "Server ERROR".
     * Returns true at the first hit, and false when nothing matches or no keys overlap.
     */
    private boolean anyPatternMatches(HashMap<String, String> event, HashMap<String, String> patterns) {

        boolean ret = false;

        for (String key : patterns.keySet()) {

            if( ! event.containsKey(key) )
                continue;

            String pattern = patterns.get(key);
            String value = event.get(key);

            java.util.regex.Pattern pattern1 = java.util.regex.Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern1.matcher(value);
            if (matcher.find()) {
                LogHub.info(TAG, String.format("Match for Key:%s value:%s", key, event.get(key)));
                ret = true;
                return ret;
            }
        }

        return ret;
    }

    /**
     * Starts true and turns false at the first present key whose value has no match. Keys missing
     * from the event are skipped, so an empty pattern map, or one sharing no keys with the event,
     * counts as all matched.
     */
    private boolean allPatternsMatch(HashMap<String, String> event, HashMap<String, String> patterns) {

        boolean ret = true;

        for (String key : patterns.keySet()) {

            if( ! event.containsKey(key) )
                continue;

            String pattern = patterns.get(key);
            String value = event.get(key);

            // The expression is compiled again on every call. A null event value makes matcher
            // throw, which evaluateRule reports as an invalid rule.
            java.util.regex.Pattern pattern1 = java.util.regex.Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern1.matcher(value);
            if (!matcher.find()) {
                LogHub.info(TAG, String.format("Match failed for Key:%s value:%s", key, event.get(key)));
                ret = false;
                break;
            }
        }

        return ret;
    }

}
