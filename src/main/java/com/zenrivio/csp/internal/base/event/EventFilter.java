package com.zenrivio.csp.internal.base.event;

import android.content.Context;

/**
 * Interface indicating which methods must be implemented by filters working over events
 *
 */
public interface EventFilter {
	/**
	 * Get the filter type
	 * @return
	 */
	public EventFilterType getFilterType();
	/**
	 * Initialize the filter
	 */
	public void initialize(Context context);
	/**
	 * Configure the filter with the rule
	 * @param config
	 */
	public void configure(EventRule config);
	/**
	 * Check if the event matches the filter.
	 * @param event
	 * @return
	 */
	public boolean matches(Event event);
	/**
	 * Apply the filter. If needed, the event will be modified
	 * @param event
	 */
	public void apply(Event event);
	/**
	 * provides a decision to pass or deny
	 * @return
	 */
	public boolean shouldFilter(Event event);
}
