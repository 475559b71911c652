package com.elmetor.analytics.plugin.csp.constants;

/**
 * Each constant's string is the key name that is read or written; renaming a constant leaves the
 * key alone, but editing a string changes the key itself.
 */
public enum CSPKeys {

    /** Event hit time */
    CSP_HIT_TIME("Event.Time"),
    /** Application version */
    CSP_APPLICATION_VERSION("Product.App_Version"),
    /** Tracker id of the application */
    CSP_JSON_KEY_APP_TRACKER_ID("Application.TrackerId"),
    /** Application package id */
    CSP_JSON_KEY_APP_BUNDLE_ID("Application.Package.Id"),
    /** Application name */
    CSP_JSON_KEY_APP_NAME("Application.Name"),
    /** Screen resolution of device */
    CSP_JSON_KEY_SCREEN_SIZE("Application.ScreenResolution"),
    /** Device locale */
    CSP_JSON_KEY_DEVICE_LOCALE("Product.Culture"),
    /** Device model */
    CSP_JSON_KEY_DEVICE_MODEL("Application.DeviceModel"),
    CSP_CONFIG_APPLICATION_DEBUG("Application.Debug");

    private CSPKeys(String value) {
        this.value = value;
    }

    /**
     * Public and final so callers read the key directly as CSPKeys.X.value.
     */
    public final String value;


    public enum CSPHighLevelKeys {
        /** Current session id */
        SESSION_ID("Application.SessionId"),
        /** Client id */
        CLIENT_ID("Application.ClientId"),
        /** Data source */
        DATA_SOURCE("Application.DataSource"),
        /** User agent of device */
        USERAGENT("Application.UserAgent");

        private CSPHighLevelKeys(String value) { this.value = value; }

        public final String value;
    }

    public enum SharedPreferenceKeys {
        /** Name of the shared preferences file */
        SHARED_PREFERENCE_DB("CSP_SINK_SHARED_PREF"),

        /** Key for storing GUID_CLIENT_ID client Id in shared preferences*/
        GUID_CLIENT_ID("GUID_CLIENT_ID"),

        /** Key for storing CLIENT_ID client Id in shared preferences*/
        CLIENT_ID("CLIENT_ID");

        private SharedPreferenceKeys(String value) { this.value = value; }

        public final String value;
    }


    /**
     * Keys of entries in CSP configuration
     */
    public enum CspConfigurationKeys {

        /** Key to access dataIndexes */
        DATA_INDEXES("dataIndexes"),

        /** Tracker Id */
        GA_TRACKER_ID("trackerId"),

        /** Storage code */
        STORAGE_CODE("storageCode"),

        /** Raw version */
        RAW_VERSION("rawVersion"),

        /** Event type */
        EVENT_TYPE("eventType"),

        /** Custom policy */
        CUSTOM_POLICY("customPolicy"),

        /** Application id */
        APPLICATION_ID("applicationId"),


        /**
         * The lone semicolon after a trailing comma lets new constants be added above without
         * editing the previous line.
         */
        ;

        private CspConfigurationKeys(String value) {
            this.value = value;
        }

        public final String value;
    }


    /**
     * These are the all-lowercase spellings used in the header JSON ("applicationid",
     * "rawversion"). CspJsonKeys uses different casing ("applicationID"), so the two sets are not
     * interchangeable.
     */
    public enum CSPRawJsonKeys {
        /** Key of applicationId in CSP header json */
        CSP_JSON_HEADER_KEY_APPLICATION_ID("applicationid"),
        /** Key of timestamp in CSP header json */
        CSP_JSON_HEADER_KEY_TIMESTAMP("timestamp"),
        /** Key of storage code in CSP header json */
        CSP_JSON_HEADER_KEY_STORAGE_CODE("storage_code"),
        /** Key of rawVersion in CSP header json */
        CSP_JSON_HEADER_KEY_RAW_VERSION("rawversion"),
        /** Key of eventType in CSP header json */
        CSP_JSON_HEADER_KEY_EVENT_TYPE("eventtype"),
        /** Key of fieldNames in CSP header json */
        CSP_JSON_HEADER_KEY_FIELD_NAME("fieldnames"),
        /** Key of root "event" in CSP header json */
        CSP_JSON_HEADER_KEY_ROOT_EVENT("event"),

        ;

        private CSPRawJsonKeys(String value) {
            this.value = value;
        }

        public final String value;
    }

    /**
     * Keys for the event JSON. Note that "timestamp" and "event" also appear in CSPRawJsonKeys
     * with the same spelling.
     */
    public enum CspJsonKeys {

        /**Key for"applicationID" in Json  */
        CSP_JSON_KEY_APPLICATION_ID("applicationID"),

        /** Key for "eventType" in Json  */
        CSP_JSON_KEY_EVENT_TYPE("eventType"),

        /**Key for "timestamp" in Json */
        CSP_JSON_KEY_EVENT_TIMESTAMP("timestamp"),

        /** Key for "event_data" in Json  */
        CSP_JSON_KEY_EVENT_DATA("event_data"),

        /** Key for "event" in Json  */
        CSP_JSON_KEY_EVENT("event"),

        /**Key for "trackerData" in Json  */
        CSP_JSON_KEY_TRACKER_DATA("trackerData"),

        /**Key for "genappevent" in Json  */
        CSP_KEY_EVENT_TYPE("genappevent"),

        /**Key for "isHashed" in Json  */
        CSP_JSON_KEY_IS_HASHED("isHashed");

        private CspJsonKeys(String value) {
            this.value = value;
        }

        public final String value;
    }

}
