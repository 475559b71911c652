package com.elmetor.analytics.framework;

import java.util.Map;

/**
 * Collects user attributes and sends them to the sinks on finish.
 */
public interface IUserAttribute {

    IUserAttribute add(String key, String value);

    IUserAttribute add(Map<String, String> keyValueMap);

    boolean finish();
}
