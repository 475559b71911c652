/*
 * One custom policy as stored and as returned by the fetcher: body, etag, response headers as a
 * JSON string, and an expiry timestamp string equal to the current unix time plus the response
 * max-age.
 */
package com.zenrivio.csp.internal.base.custompolicy;

/**
 * Class for internal policy record that is stored in the database
 *
 */
public class PolicyRecord {

	private static final String TAG = "a";
	private String body;
	/**
	 * Set to 304 when the server reports the cached copy unchanged; the fetcher then skips posting
	 * a refresh event.
	 */
	private int statusCode;
	private String timestamp;
	private String etag;
	private String headers;
	private boolean expired; // if its marked expired or not.. used internally

	public String getBody() {
		return body;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getEtag() {
		return etag;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimestamp() {
		return timestamp;
	}
	
	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public String getHeaders() {
		return headers;
	}

	public boolean isExpired() {
		return expired;
	}

}
