/*
 * Wraps each configured condition entry in a RegexCondition and evaluates them as an OR over one
 * item's data.
 */
package com.elmetor.analytics.framework.filter;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Regex conditions of a sink filter; the data matches when any one of them matches.
 */
public class RegexConditionCollection implements IConditionCollection {

    private final List<Condition> mConditions = new ArrayList<Condition>();

    public RegexConditionCollection(List<IConfiguration> conditions) {
        for (IConfiguration condition : conditions) {
            mConditions.add(new RegexCondition(condition));
        }
    }

    @Override
    public boolean evaluate(Map<String, String> data) {
        // Checking stops at the first match; with no conditions the result is false, so an empty
        // collection matches nothing.
        for (Condition condition : mConditions) {
            if (condition.evaluateCondition(data)) {
                return true;
            }
        }
        return false;
    }
}
