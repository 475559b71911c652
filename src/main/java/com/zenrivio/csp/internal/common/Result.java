/*
 * Generic holder pairing a success flag with a value. The flag starts false and the value null
 * until set, and the two are set independently.
 */
package com.zenrivio.csp.internal.common;

public class Result<T> {

	private boolean success;

	private T value;

	public Result() {

	}

	public void setValue(T value) {
		this.value = value;
	}

	public void setSuccess(boolean value) {
		this.success = value;
	}

	public boolean isSuccess() {
		return this.success;
	}

	public T getValue() {
		return this.value;
	}

}
