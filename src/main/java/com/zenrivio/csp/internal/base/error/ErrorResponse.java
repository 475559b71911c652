package com.zenrivio.csp.internal.base.error;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

/**
 * Wrapper for storing the HTTP error details received from CSP server.
 * This is implementing ErrorInfo interface
 */
public class ErrorResponse implements ErrorInfo
{
    private static final String TAG = "a";
    private String errorCode;

    private String errorDescription;

    /**
     * Returns the error code received in the error message
     */
    @Override
    public String getErrorCode()
    {
        return errorCode;
    }


    /**
     * Method used to parse the error message received from network.
     * 
     * @param jsonError
     * @return true if the message was parsed
     */
    public boolean load(String jsonError)
    {
        // Reads the "Error Code" and "Error Description" keys. Any exception yields false, and a
        // field extracted before the failure keeps its new value.
        JsonWrapper jw = new JsonWrapper();
        try
        {
            jw.loadJson(jsonError, false);
            errorCode = jw.extractString("Error Code", true, false, false);
            errorDescription = jw.extractString("Error Description", true, false, false);
            return true;
        }
        catch (Exception e)
        {
            LogHub.error(TAG, "Exception in load :"+e.getMessage());

        }

        return false;
    }
}
