/*
 * Result type carrying one string value that its setter stores and its getter returns as is.
 */
package com.zenrivio.csp.data;

import com.zenrivio.csp.result.base.DefaultResult;

public class SessionIdData extends DefaultResult {

	private String value;

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
