package com.zenrivio.shp.error;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * The {@code SDKException}, sort of a {@code Throwable} that can be thrown when SDK-wide errors happen.
 */
public class SdkException extends VolleyError {
    /**
     * The error code that's associated with this exception.
     */
    public int errorCode;

    /**
     * A textual message providing more information about the encountered error
     */
    public String message;

    public NetworkResponse networkResponse;

    /**
     * Only code 10001 gets a built-in message; other codes leave message null.
     */
    public SdkException(int errorCode) {
        this(errorCode, errorCode == 10001 ? "The SDK has not been initialized, make sure to call SHPSdk.initialize() first." : null);
    }

    /**
     * The message is kept exactly as given, including null.
     */
    public SdkException(final int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.message = message;
    }
}
