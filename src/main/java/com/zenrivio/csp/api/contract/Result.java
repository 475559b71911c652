package com.zenrivio.csp.api.contract;

/**
 * Contains methods dealing with a callable
 *
 */
public interface Result {

    /**
     * Retrieve a callback associated with the result
     */
    Callback getCallback();

    /**
     * set a callback for the result. If there is a result associated with it,
     * it is to be sent to the caller immediately
     */
    void setCallback(Callback cb);

    /**
     * Check if a callback is present.
     *
     * @return true if a callback is set
     */
    boolean hasCallback();
}
