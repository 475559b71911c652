/*
 * Operation kinds mapped to short lowercase strings; for example, UPDATE gives "upd".
 */
package com.zenrivio.csp.internal.common;

public enum Operation {

	GET("get"), ADD("add"), UPDATE("upd"), RESET("reset");

	private final String value;

	Operation(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
