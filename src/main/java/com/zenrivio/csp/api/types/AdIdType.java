package com.zenrivio.csp.api.types;

/**
 * The enum supported values for adIdType
 */
public enum AdIdType {
    AD_ID("ad_id");

    private final String value;

    /**
     * @param value String value of the Ad Id type
     */
    AdIdType(final String value) {
        this.value = value;
    }

    /**
     * @return String value of the Ad Id type
     */
    public String getValue() {
        // Returns the lowercase form, e.g. "ad_id" for AD_ID, not the constant name.
        return this.value;
    }
}
