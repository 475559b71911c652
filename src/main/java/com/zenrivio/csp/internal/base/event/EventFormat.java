package com.zenrivio.csp.internal.base.event;

/**
 * Event formats supported by the library
 *
 */
public enum EventFormat {
	unknown("unknown"),
	json("json"),
	raw("raw");
	
	/**
	 * Each label equals the constant's own name.
	 */
	String label;
	
	private EventFormat(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return this.label;
	}
}
