package com.zenrivio.csp.api.error;

/**
 * API Exception class for CSP api initialization
 */
public class InitException extends ApiException {

    /**
     * Only the detail form exists, so getResult() always returns null here.
     */
    public InitException(String title, String detail) {

        super(title, detail);
    }
}
