package com.elmetor.analytics.framework.exception;

/**
 * Thrown when the analytics configuration cannot be used to set up a part of the library.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
