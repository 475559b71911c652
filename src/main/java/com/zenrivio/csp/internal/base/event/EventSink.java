package com.zenrivio.csp.internal.base.event;

import com.zenrivio.csp.internal.base.error.ErrorResult;

/**
 * Interface representing an event sink to resolve one or more events
 */
public interface EventSink {
	/**
	 * Check if the entry matches the event
	 * @param entry
	 * @return
	 */
	public boolean matchesEvent(Event entry);
	/**
	 * Check if the entry matches our entry
	 * @param entry
	 * @return
	 */
	public boolean matchesEntry(QueueEntry entry);
	/**
	 * Get the entry contained by the event sink if one exists
	 * @return
	 */
	public QueueEntry getEntry();
	/**
	 * Get the error result of the sink
	 * @return
	 */
	public ErrorResult getConfig();
}
