package com.zenrivio.csp.internal.base.event2;

public interface EventListener {
    /**
     * Stores and posts an event packet and reports whether it was handled.
     */
    public boolean post(EventPacket packet);
    /**
     * Registers a receiver for the events that the bundle names.
     */
    public boolean register(EventBundle bundle, String message);
}
