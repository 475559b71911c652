package com.elmetor.analytics.plugin.csp;

/**
 * Gives the id of the current analytics session.
 */
public interface ISession {

    String getSessionId();
}
