package com.zenrivio.csp.internal.base.event2;

public interface EventListener {
    /**
     * Receives an event packet and reports whether it was handled.
     */
    public boolean onEvent(EventPacket packet);
    public boolean onError(EventBundle bundle, String message);
}
