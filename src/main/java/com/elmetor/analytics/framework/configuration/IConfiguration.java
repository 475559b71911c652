package com.elmetor.analytics.framework.configuration;

import java.util.List;

/**
 * One section of the analytics configuration. Each getter returns null when the key is absent.
 */
public interface IConfiguration {

    String getValue(String key);

    List<String> getValues(String key);

    IConfiguration getConfiguration(String key);

    List<IConfiguration> getConfigurations(String key);
}
