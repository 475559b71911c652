/*
 * Kinds of server call, each mapped through getValue to a lowercase string such as
 * "enroll_immediate".
 */
package com.zenrivio.csp.internal.common;

public enum ServerCallType {
	NETWORK("network"), APPSTATUS("appstatus"), ENROLL_IMMEDIATE(
			"enroll_immediate"), ENROLL_REGULAR("enroll_regular"), HEARTBEAT(
			"heartbeat");

	private final String value;

	ServerCallType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
