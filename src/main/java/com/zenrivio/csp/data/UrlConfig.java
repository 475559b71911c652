package com.zenrivio.csp.data;

import com.zenrivio.csp.result.base.DefaultResult;

/**
 * Result wrapper for a url; getUrl returns null until setUrl is called.
 */
public class UrlConfig extends DefaultResult {

	private String url;

	private String fallbackUrl;

	private boolean secure;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFallbackUrl(String fallbackUrl) {
		this.fallbackUrl = fallbackUrl;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getUrl() {
		return this.url;
	}
}
