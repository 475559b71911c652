/*
 * Process-wide mutable static settings, shared by all code that reads or assigns them.
 */
package com.zenrivio.csp.internal.common;

public class Config {

	public static int syncCounter = 0;

	public static int retentionDays = 7;

	public static boolean uploadEnabled = true;

	public static int heartbeatIntervalSeconds = 84600;

	public static boolean retryEnabled = true;
}
