package com.zenrivio.csp.api.types;

/**
 * Contract class to pass error code and message to the callers
 *
 */
public enum ErrorCode {
    /**
     * Unknown Error
     */
    UNKNOWN(0),
    /**
     * Client side errors
     */
    CLIENTAPI(1),
    /**
     * Network related errors
     */
    NETWORK(2),
    /**
     * Server side errors
     */
    RESTAPI(3),
    /**
     * Incorrect Input
     */
    INVALID_INPUT(4),
    /**
     * Google Play Service Unavailable
     */
    PLAY_SERVICE_UNAVAILABLE(5);

    /**
     * The numeric code is set explicitly and does not depend on declaration order.
     */
    final private int code;

    ErrorCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        // Any code without its own case, such as 5, falls through to the default text.
        switch (code) {
        case 0:
            return "Unknown Error";
        case 1:
            return "Client API Error";
        case 2:
            return "Network Error";
        case 3:
            return "REST API Error";
        case 4:
            return "Invalid Client Input";
        default:
            return "Unknown Error";
        }
    }
}
