package com.zenrivio.csp.internal.base.error;

/**
 * Common interface for error details.
 */
public interface ErrorInfo
{
    /**
     * @return the error code
     */
    public String getErrorCode();

}
