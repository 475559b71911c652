/*
 * Result type holding one token string, which is written through its only setter.
 */
package com.zenrivio.csp.data;

import com.zenrivio.csp.result.base.DefaultResult;

public class TokenData extends DefaultResult {
	private String token;

	public void setToken(String token) {
		this.token = token;
	}
}
