package com.elmetor.analytics.clientid;

/**
 * Gives the id that identifies this installation in the analytics data.
 */
public interface IClientIDManager {

    String getClientId();
}
