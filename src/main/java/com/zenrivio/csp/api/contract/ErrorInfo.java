package com.zenrivio.csp.api.contract;

import com.zenrivio.csp.api.types.ErrorCode;

/**
 * Contract defines the interface to query the error
 *
 */
public interface ErrorInfo {
    /**
     * @return Error message as a string
     */
    String getErrorMessage();

    /**
     * @return Error Code
     */
    ErrorCode getErrorCode();
}
