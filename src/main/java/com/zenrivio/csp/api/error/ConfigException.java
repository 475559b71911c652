package com.zenrivio.csp.api.error;

/**
 * API Exception class for CSP api configuration
 */
public class ConfigException extends ApiException {
    /**
     * Only the detail form exists, so getResult() always returns null here.
     */
    public ConfigException(String title, String detail) {
        super(title, detail);
    }
}
