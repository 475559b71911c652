/*
 * Enumerates log and error codes, each constant carrying a fixed dotted string code that getCode
 * returns.
 */
package com.zenrivio.csp.internal.base.error;

/*
 * List of error and log codes.
 */

public enum ErrorCode
{
    RN_FLAG("RN.LOG.100"),
    ER_FLAG("ER.LOG.20"),

    OE_SD_FAILED("OE.ERR.100"),
    OE_CLIENT_ID_GENERATION_FAILED("OE.ERR.200"),
    OE_CLIENT_ID_OFFLINE("OE.LOG.300"),
    OE_CLIENT_ID_SYNCED("OE.LOG.400");
    

    private String code;

    private ErrorCode(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return this.code;
    }
}
