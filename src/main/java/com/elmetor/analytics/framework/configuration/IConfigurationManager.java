package com.elmetor.analytics.framework.configuration;

/**
 * Source of the root analytics configuration.
 */
public interface IConfigurationManager {

    IConfiguration getConfiguration();
}
