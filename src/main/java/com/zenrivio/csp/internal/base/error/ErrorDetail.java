package com.zenrivio.csp.internal.base.error;

import com.zenrivio.csp.api.error.ApiException;

/**
 * Wrapper for details of the error, including its title, status code
 * and the detailed message
 */
public class ErrorDetail extends ApiException
{
    private int statusCode;

    /**
     * Message and title go to ApiException; the status code is kept only in this subclass.
     */
    public ErrorDetail(String msg, String t, int statusCode)
    {
        super(msg,t);
        this.statusCode = statusCode;
    }

    @Override
    public String getDetail()
    {
        return super.getDetail();
    }
}
