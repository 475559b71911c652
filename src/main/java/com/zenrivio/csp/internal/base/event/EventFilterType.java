/*
 * Lists the kinds of event filters and transforms, each with a label; Event keys its per-filter
 * enabled flags by these constants.
 */
package com.zenrivio.csp.internal.base.event;

/**
 * Enum representing the specific type/class of event filter
 *
 */
public enum EventFilterType {
	
	SEMANTICS_FILTER("SemanticsFilter"),
	SEMANTICS_TRANSFORM("SemanticsTransform"),
	GENERAL_FILTER("GeneralFilter"),
	MODULE_FILTER("ModuleFilter"),
	REGEX_FILTER("RegexFilter"),
	SIZE_RESTRICTION_FILTER("SizeRestrictionFilter"),
	SIZE_RESTRICTION_TRANSFORM("SizeRestrictionTransform"),
	RAW_FILTER("RawFilter"),
	RAW_TRANSFORM("RawTransform");
	
	private final String label;
	
	private EventFilterType(String label) {
		this.label = label;
	}
}
