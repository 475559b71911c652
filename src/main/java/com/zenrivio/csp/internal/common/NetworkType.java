/*
 * Network kinds tagged with integer codes 0 to 4; getCodeString gives the code as text, so WIFI
 * yields "1".
 */
package com.zenrivio.csp.internal.common;

public enum NetworkType {

	UNKNOWN(0), WIFI(1), LAN(2), BLUETOOTH(3), DIRECT(4);

	private final int code;

	NetworkType(int index) {
		this.code = index;
	}

	public int getCode() {
		return this.code;
	}

	public String getCodeString() {
		return String.valueOf(this.code);
	}

}
