/*
 * Static messaging settings: a version string, a module name and the set of push provider names,
 * built once when the class loads.
 */
package com.zenrivio.csp.messaging.core.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This class contains messaging constants.
 *
 */

public class MessagingConfig {
    public static String version = "2.8.246.0";
    public static String moduleName = "MESSAGING_MODULE";

    public static final Set<String> supportedProviders;

    static {
        supportedProviders = createSupportedProviders();
    }

    private static Set<String> createSupportedProviders() {
        Set<String> providerList = new HashSet<String>();
        // Names are stored lower-cased with the English locale: contains("fcm") is true but
        // contains("FCM") is false, so lookups must lower-case the same way.
        providerList.add("FCM".toLowerCase(Locale.ENGLISH));
        providerList.add("GCM".toLowerCase(Locale.ENGLISH));
        providerList.add("LS".toLowerCase(Locale.ENGLISH));
        providerList.add("BAIDU".toLowerCase(Locale.ENGLISH));
        return providerList;
    }
}
