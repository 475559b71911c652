package com.zenrivio.shp.internal;

// Logging is disabled in this build; every method is a no-op.
public final class Logger {

    /**
     * Never assigned, so it always holds 0. The reads below have no effect.
     */
    private static int dummy;

    /**
     * Callers still evaluate their arguments, so message concatenation at call sites still runs.
     */
    public static void logInfo(String message) {
        int level = dummy;
    }

    public static void logInfoWithError(String message, Throwable e) {
    }

    public static void logInfoException(Throwable throwable) {
        int level = dummy;
    }

    public static void logError(String message) {
        int level = dummy;
    }

    public static void logErrorWithCause(String message, Throwable cause) {
    }

    public static void logErrorException(Throwable throwable) {
        int level = dummy;
    }

    public static void logVerbose(String message) {
        int level = dummy;
    }

    public static void logWarning(String message) {
        int level = dummy;
    }
}
