/*
 * Holds one key/value string pair that a registration carries and the dispatcher forwards with
 * matching events.
 */
package com.zenrivio.csp.internal.base.event2;

public class ContextData
{
	String key;
	String value;
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
