package com.zenrivio.csp.api.contract;

/**
 * Contract that defines the interface to support a boolean flag to indicate the
 * success or failure
 *
 */
public interface Flag {
    /**
     * @return true if the request succeeded, false otherwise
     */
    boolean isSet();
}
