/*
 * Pairs the header an event must match with the context data forwarded alongside each matching
 * event.
 */
package com.zenrivio.csp.internal.base.event2;

public class EventRegistration
{
	EventHeader header;
	
	ContextData data;
	
	public EventHeader getHeader() {
		return header;
	}

	public void setContextData(ContextData data)
	{
		this.data = data;
	}
	
	public void setHeader(EventHeader header) {
		this.header = header;
	}

	public ContextData getContextData()
	{
		return data;
	}
}
