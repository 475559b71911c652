package com.zenrivio.csp.api.contract;

/**
 * Contract defines a callback function to be invoked once the response from the SDK is available
 *
 */
public interface Callback<E> {
    /**
     * Callback function thats called once the response from the SDK is available
     */
    void onResult(E resp);
}
