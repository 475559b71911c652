package com.zenrivio.csp.internal.base.event;

import com.zenrivio.csp.internal.base.error.ErrorResult;

/**
 * Interface representing an event sink to resolve one or more events
 */
public interface EventSink {
	/**
	 * Hands an event to the sink's pipeline, which filters, queues or stages it.
	 */
	public boolean submitEvent(Event entry);
	/**
	 * Uploads the events of the entry.
	 */
	public boolean uploadEntry(QueueEntry entry);
	/**
	 * The next entry in the sink's queue, if there is one.
	 */
	public QueueEntry nextEntry();
	/**
	 * The result of the last upload.
	 */
	public ErrorResult getLastStatus();
}
