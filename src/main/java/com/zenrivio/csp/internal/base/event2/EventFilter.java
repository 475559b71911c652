/*
 * Decides whether an event packet is accepted, given the accompanying ContextData.
 */
package com.zenrivio.csp.internal.base.event2;

public interface EventFilter {
    boolean accepts(EventPacket packet, ContextData contextData);
}
