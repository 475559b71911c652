package com.zenrivio.csp.internal.base.error;

import com.zenrivio.csp.api.types.ErrorCode;

import java.util.HashMap;

/**
 * Wrapper for the errors generated from CSP core. This is implementing
 * ApiErrorInfo interface
 */
public class ErrorResult implements com.zenrivio.csp.api.contract.ErrorInfo
{

	private ErrorCode status;

	private String message;

	/**
	 * Both maps are created on first add, so they stay null until something is stored.
	 */
	private HashMap<String, String> extras;

	private HashMap<ErrorSource, ErrorInfo> details;

	/**
	 * This is the method of ApiErrorInfo Interface. For ErrorResult, it returns
	 * the status i.e. the cause of the error
	 */
	@Override
	public ErrorCode getErrorCode()
	{
		return status;
	}

	/**
	 * This method can be used to access the details of the original
	 * error in its original format. 
	 * @param id -> Particular source for
	 *            which the details are requested
	 * @return ErrorInfo for the particular source id requested.
	 */
	public ErrorInfo getDetail(ErrorSource id)
	{
		// Null means either no entry for this source or an entry stored as null; ErrorBuilder
		// stores null when the backend body could not be parsed.
		if (details != null && details.containsKey(id))
			return details.get(id);
		return null;
	}

	public void setStatus(ErrorCode status)
	{
		this.status = status;
	}

	public void addDetail(ErrorSource id, ErrorInfo info)
	{
		if (details == null)
			details = new HashMap<ErrorSource, ErrorInfo>();
		// A second detail for the same source replaces the first.
		details.put(id, info);
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void addExtra(String key, String value)
	{
		if (extras == null)
			extras = new HashMap<String, String>();

		extras.put(key, value);
	}

	/**
	 * It provides the textual representation of the error
	 */
	@Override
	public String getErrorMessage()
	{
		return message;
	}

	/**
	 * Provides the details for the particular key value pair requested.
	 * @param key
	 *            - key for which the value needs to be retrieved from error
	 *            extras
	 * @return String - the value of the key requested Keys handled for now - 1.
	 *         SVC_NAME 2. APPID - HTTPSTATUSCODE - the HTTP status code received
	 *         for network errors
	 */
	public String getExtra(String key)
	{
		// Returns null for an absent key. ErrorBuilder fills APPID, SVC_NAME and HTTPSTATUSCODE.
		if (extras != null && extras.containsKey(key))
			return extras.get(key);
		return null;
	}

}
