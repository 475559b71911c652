package com.zenrivio.csp.messaging.fcm.internal.config;

/**
 * FcmConfig contains any configurable parameters required by the fcm messaging
 *
 */
public class FcmConfig {
    /**
     * VERSION stores the version of the fcm provider library.
     */
	public static String VERSION = "2.8.246.0";

	/**
	 * CHANNEL_NAME contains the name of the messaging channel
	 */
	public static String CHANNEL_NAME = "FCM";
}
