/*
 * Exception for failed API actions, carrying a title plus either a text detail or a structured
 * ErrorResult.
 */
package com.zenrivio.csp.api.error;

import com.zenrivio.csp.internal.base.error.ErrorResult;

/**
 * API Exception class for CSP api actions
 */
public class ApiException extends Exception {
    private ErrorResult result;
    private String message;
    private String detail;

    /**
     * Each constructor fills only one of detail and result, so the getter for the other returns
     * null.
     */
    public ApiException(String title, String detail) {
        super(title);
        this.message = title;
        this.detail = detail;
    }

    public ApiException(String title, ErrorResult result) {
        super(title);
        this.message = title;
        this.result = result;
    }

    public String getDetail() {
        return this.detail;
    }

    public ErrorResult getResult() {
        return this.result;
    }
}
