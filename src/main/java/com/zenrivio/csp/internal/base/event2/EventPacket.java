/*
 * Carries one event: a header used for matching and logging during dispatch, a source name, and a
 * string payload.
 */
package com.zenrivio.csp.internal.base.event2;

public class EventPacket
{
	private EventHeader header;

	private String sourceName;

	private String data;

	public EventHeader getHeader()
	{
		return header;
	}

	public void setHeader(EventHeader header)
	{
		this.header = header;
	}

	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}

	public String getSourceName()
	{
		return this.sourceName;
	}
	
	public void setData(String data)
	{
		this.data = data;
	}

	public String getData()
	{
		return this.data;
	}
}
