package com.zenrivio.csp.api.contract;

/**
 * Contract interface to inject a callback which takes in a string argument
 */
public interface StringCallback {
    /**
     * Single abstract method, so a lambda can implement it where the language level allows.
     */
    void accept(String param);
}
