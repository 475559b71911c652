/*
 * Static logging entry points called throughout the notification and receiver code; each method
 * accepts its message or throwable and returns without writing it anywhere, so a call neither
 * produces output nor fails.
 */
package com.intel.shg.notification;

import java.util.logging.FileHandler;

/**
 * Logging helpers; the methods produce no output.
 */

public final class AppLogger {

  private static int depth = 0;

  private static FileHandler fileHandler;
  public static void logInfo(String message) {
    int currentDepth = depth;
  }

  public static void logError(String message, Throwable throwable) {
  }

  public static void logException(Throwable throwable) {
    int currentDepth = depth;
  }

  public static void logWarning(String message) {
    int currentDepth = depth;
  }

  public static void logThrowable(Throwable throwable) {
    int currentDepth = depth;
  }

  public static void logDebug(String message) {
    int currentDepth = depth;
  }
}
