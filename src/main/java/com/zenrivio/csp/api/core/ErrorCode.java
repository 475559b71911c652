/*
 * Wraps an integer status code and turns it into a fixed readable name.
 */
package com.zenrivio.csp.api.core;

public class ErrorCode {
    private int code;

    public ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Codes 0 through 7 map to fixed names; any other value, e.g. 9, gives "UNKNOWN_ERROR_CODE(9)"
     * with the number kept.
     */
    public String describe() {
        switch (this.code) {
            case 0:
                return "CONNECT_SUCCESSFUL";
            case 1:
                return "STOPPED";
            case 2:
                return "FAILURE_DEVELOPER_ERROR";
            case 3:
                return "FAILURE_NETWORK_ERROR";
            case 4:
                return "FAILURE_INTERNAL_ERROR";
            case 5:
                return "FAILURE_TIMEOUT";
            case 6:
                return "FAILURE_INTERRUPTED";
            case 7:
                return "DISCONNECT_SUCCESFULL";
            default:
                return "UNKNOWN_ERROR_CODE(" + this.code + ")";
        }
    }
}
