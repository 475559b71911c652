package com.zenrivio.csp.internal.base.logging;

/**
 * Delegates CSP Android log requests to a more capable logging subsystem.
 * 
 */
public interface Logger
{
    void debug(String tag, String msg);
    
    void warnWithThrowable(String tag, String msg, Throwable t);

    /**
     * LogHub.isLoggable returns false without calling this when no delegate is set.
     */
    boolean isLoggable(String tag, int level);
    
    void info(String tag, String msg);
    
    void warn(String tag, String msg);
    
    void error(String tag, String msg);
}
