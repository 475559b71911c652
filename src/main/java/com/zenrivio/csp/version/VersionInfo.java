/*
 * Static, mutable version string and module name for the core module.
 */
package com.zenrivio.csp.version;

public class VersionInfo {

	public static String version = "2.8.246.0";
	
	public static String moduleName = "CORE_MODULE";
}
