/*
 * Enumerates cache lookup strategies, each tagged with an integer code from 0 to 3.
 */
package com.zenrivio.csp.internal.common;

public enum CacheMode {

	cacheServerThenDefault(0), cacheThenServer(1), cache(2), cacheThenDefault(
			3);

	private final int code;

	CacheMode(int index) {
		this.code = index;
	}
}
