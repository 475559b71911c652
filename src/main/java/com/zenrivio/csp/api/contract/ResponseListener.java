/*
 * Receives an ErrorCode when an operation succeeds or fails.
 */
package com.zenrivio.csp.api.contract;

import com.zenrivio.csp.api.core.ErrorCode;

public interface ResponseListener {

    void onSuccess(ErrorCode errorCode);

    void onFailure(ErrorCode errorCode);
}
