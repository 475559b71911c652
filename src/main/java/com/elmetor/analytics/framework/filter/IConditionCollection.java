package com.elmetor.analytics.framework.filter;

import java.util.Map;

/**
 * A set of filter conditions evaluated together on one item's data.
 */
public interface IConditionCollection {

    boolean evaluate(Map<String, String> data);
}
