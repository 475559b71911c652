package com.zenrivio.csp.internal.base.event;

import com.zenrivio.csp.internal.base.device.DeviceUtils2;

import java.util.Comparator;

public class QueueEntry {

	String name;
	String value;
	// the entry expires at timestamp + timeToLive
	long timestamp = 0L; 
	int timeToLive = 0;
	/**
	 * Entries are ordered by expiry time (timestamp + timeToLive), for example 100+10 against
	 * 105+2 gives 3, so the second sorts first. If both have already expired, only timeToLive is
	 * compared.
	 */
	public static Comparator<QueueEntry> COMPARATOR = new Comparator() {
		public int compareByExpiry(QueueEntry q1, QueueEntry q2) {
			long now = DeviceUtils2.getUnixTime();
			if(q1.isExpired(now) && q2.isExpired(now))
				return q1.getTimeToLive() - q2.getTimeToLive();
			else
				return (int)(q1.getTimestamp() + q1.getTimeToLive() - q2.getTimestamp() - q2.getTimeToLive());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareByExpiry((QueueEntry)o1, (QueueEntry)o2);
		}
	};
	
	public String getName() {
		return name;
	}
	public void setTimeToLive(int timeToLive) {this.timeToLive = timeToLive;}
	public void setTimestamp(long now) {this.timestamp = now;}
	
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	/**
	 * Convenience method to determine if a queue entry is expired based upon the current timestamp
	 * @param now
	 * @return true if the queue entry is expired
	 */
	public boolean isExpired(long now) {
		// Expiry is strict: at now equal to timestamp + timeToLive the entry is still live.
		return (now > this.timestamp + this.timeToLive);
	}
	public long getTimestamp() {
		return timestamp;
	}
	public int getTimeToLive() {
		return timeToLive;
	}
}
