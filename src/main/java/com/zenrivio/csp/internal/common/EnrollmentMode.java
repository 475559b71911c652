/*
 * Enrollment modes with integer codes; only offline enrollment, code 0, is defined.
 */
package com.zenrivio.csp.internal.common;

public enum EnrollmentMode {
	OFFLINE_ENROLLMENT(0);

	int code;

	EnrollmentMode(int index) {
		this.code = index;
	}

	public int getCode() {
		return this.code;
	}
}
