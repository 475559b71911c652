/*
 * Error identifiers backed by string codes; toString returns the code, so NoSDError prints "0".
 */
package com.zenrivio.csp.internal.common;

public enum ErrorCode {

	NoSDError("0"), ClientIdNonceMistch("1007"), ErrorPendingDelivery("2017"),EnrollmentMismatchError("CE_1013");

	String code;

	ErrorCode(String value) {
		this.code = value;
	}

	@Override
	public String toString() {
		return this.code;
	}

}
