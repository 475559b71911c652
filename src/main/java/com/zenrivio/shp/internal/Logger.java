/*
 * Static logging entry points grouped by level, some of which take a Throwable. No method body
 * reads its arguments, so callers may pass null messages or exceptions from any thread.
 */
package com.zenrivio.shp.internal;

// Logging is disabled in this build; every method is a no-op.
public final class Logger {

    public static void logInfo(String message) {
    }

    public static void logInfoWithError(String message, Throwable e) {
    }

    public static void logInfoException(Throwable throwable) {
    }

    public static void logError(String message) {
    }

    public static void logErrorWithCause(String message, Throwable cause) {
    }

    public static void logErrorException(Throwable throwable) {
    }

    public static void logVerbose(String message) {
    }

    public static void logWarning(String message) {
    }
}
