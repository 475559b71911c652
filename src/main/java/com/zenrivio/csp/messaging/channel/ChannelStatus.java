/*
 * Lists channel states, each carrying a numeric string code that toString returns, so Completed
 * prints as "7".
 */
package com.zenrivio.csp.messaging.channel;

public enum ChannelStatus{
    NotApplicable("1"),
    Created("2"),
    Acknowledged("3"),
    Processing("4"),
    Paused("5"),
    Cancelled("6"),
    Completed("7"),
    Failed("8");	
	
	ChannelStatus(String channelStatus) {
        this.value = channelStatus;
    }

    String value;

    @Override
    public String toString(){
        return value;
    }
}
