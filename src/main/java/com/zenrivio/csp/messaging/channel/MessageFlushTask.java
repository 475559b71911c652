/*
 * Runs as a scheduled task that tells the message store to drop old messages, using the current
 * time in milliseconds as the cutoff argument. The interval it reports comes from a static field,
 * so it is shared by every instance. That field starts at -1 and changes only when setFrequency is
 * called.
 */
package com.zenrivio.csp.messaging.channel;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;

/*
 * asks the message store to flush old messages
 */
public class MessageFlushTask extends ScheduledTask{
	
	private final static String LTAG = "MessageFlushTask";
	
	private Context context = null;
	/**
	 * Static, so a value set through any instance is the interval every instance reports.
	 */
	private static long frequency = -1;
	
	public MessageFlushTask(Context context) {
		this.context = context;		
	}
		
	@Override
	public TaskStatus execute() {
		LogHub.info(LTAG, "Executing message flush task");		

		// A task built with a null context fails on every run without touching the store.
		if (context == null) {
			return TaskStatus.TaskFailed;
		}		
    	// The current time is passed as a decimal string of epoch milliseconds, for example
    	// "1700000000000".
    	this.getStore().flushOldMessages(String.valueOf(System.currentTimeMillis()));		
		return TaskStatus.TaskSucceeded;
	}

    public void setFrequency(long retryFrequency) {
        frequency = retryFrequency;    	
    }
    
    @Override
    public long getInterval() {
    	LogHub.info(LTAG,  "MessageFlushTask::getFrequency()");    	    	
    	return frequency;
    }

	@Override
	public TaskType getTaskType() {
		return TaskType.MESSAGE_FLUSH_TASK;
	}

	public MessageStore getStore() {
		// A fresh MessageStore is built on each call rather than kept.
		return new MessageStore(context);
	}	
	
	@Override
    public String getName() {
		return LTAG;
	}
}
