package com.zenrivio.csp.internal.base.logging;

/**
 * Static interface to call to log.
 * 
 **/
public class LogHub
{
    /**
     * The actual logging subsystem.  This field must be obtained through thread synchronization.
     */
    private static volatile Logger delegate;
    
    
    /**
     * Get the logging subsystem to which function are dispatched.
     * @return The delegate logger to be called.
     */
    public static synchronized Logger getDelegate() {
        return delegate;
    }

    /**
     * Set the logging subsystem to which functions are dispatched.
     * @param delegate The new delegate logger to be use.
     */
    public static synchronized void setDelegate(Logger delegate) {
        LogHub.delegate = delegate;
    }
    
    /**
     * With no delegate set, every call is dropped. The caller's thread id is appended for debug,
     * info, warn and error, but not for warnWithThrowable.
     */
    public static void debug(String tag, String msg) {
        // Reading the delegate once keeps the null check and the call on the same logger even if
        // setDelegate runs in between.
        final Logger logger = getDelegate();
        if (logger != null)
            logger.debug(tag, msg + "-Thread_Id is-" +Thread.currentThread().getId());
    }
    
    public static void warnWithThrowable(String tag, String msg, Throwable t) {
        final Logger logger = getDelegate();
        if (logger != null)
            logger.warnWithThrowable(tag, msg, t);
    }

    public static boolean isLoggable(String tag, int level) {
        final Logger logger = getDelegate();
        return (logger != null) ? logger.isLoggable(tag, level) : false;
    }

    public static void info(String tag, String msg) {
        final Logger logger = getDelegate();
        if (logger != null)
            logger.info(tag, msg + "-Thread_Id is-" +Thread.currentThread().getId());
    }
    
    public static void warn(String tag, String msg) {
        final Logger logger = getDelegate();
        if (logger != null)
            logger.warn(tag, msg + "-Thread_Id is-" +Thread.currentThread().getId());
    }

    public static void error(String tag, String msg) {
        final Logger logger = getDelegate();
        if (logger != null)
            logger.error(tag, msg + "-Thread_Id is-" +Thread.currentThread().getId());
    }
}
