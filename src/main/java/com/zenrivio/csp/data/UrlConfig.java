/*
 * Result type holding a URL, a fallback URL, a secure flag, a header string and an expired flag,
 * each written through its own setter.
 */
package com.zenrivio.csp.data;

import com.zenrivio.csp.result.base.DefaultResult;

public class UrlConfig extends DefaultResult {

	private String url;

	private String fallbackUrl;

	private boolean secure;

	private String headers;

	private boolean expired;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFallbackUrl(String fallbackUrl) {
		this.fallbackUrl = fallbackUrl;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	/**
	 * The primary URL is the only field this class exposes for reading.
	 */
	public String getUrl() {
		return this.url;
	}
}
