package com.zenrivio.csp.internal.base.error;

/**
 * It lists down the possible sources of errors that can occur.
 */
public enum ErrorSource
{
	/**
	 * Used as the key for details in ErrorResult; each source holds a fixed int code.
	 */
	HTTP(0), CSP_BACKEND(1);

	private final int code;

	ErrorSource(int code)
	{
		this.code = code;
	}

}
