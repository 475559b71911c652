package com.elmetor.analytics.framework.filter;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.Map;

/**
 * One filter condition on the value of one attribute; configured by "attribute" and "value".
 */
public abstract class Condition {

    protected String attribute;
    protected String value;

    protected Condition(IConfiguration aConfiguration) {
        attribute = aConfiguration.getValue("attribute");
        value = aConfiguration.getValue("value");
    }

    protected abstract boolean evaluateCondition(Map<String, String> telemetryData);
}
