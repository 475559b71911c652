/*
 * Exposes a version string through a public, non-final static field.
 */
package com.zenrivio.csp.messaging.version;

public class VersionInfo
{
    public static String version = "2.8.246.0";
}
