/*
 * Runs as a scheduled task that asks PendingCommandsClient to fetch pending commands and maps the
 * outcome to a task status. A failed fetch reports NetworkError when the client's last error has
 * the NETWORK code and TaskFailed otherwise. The interval is a delay override when one is set to
 * zero or more, and otherwise a static frequency. That frequency is shared by all instances, reset
 * to -1 by each constructor and raised to 600 when a run finds it at 0.
 */
package com.zenrivio.csp.messaging.channel;

import android.content.Context;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;

public class PendingCommandsTask extends ScheduledTask {
	private final static String TAG = "s";
	
	private Context context;
	/**
	 * Static, so constructing a new task resets the interval for every existing instance too.
	 */
	private static long frequency;	
	public static int defaultFrequency = 600;
	private int initialFrequency = -1;	
	
	public PendingCommandsTask(Context context) {
		this.context = context;
		// initialFrequency is -1, so a new task reports -1 until setFrequency is called.
		frequency = initialFrequency;
	}

	@Override
	public TaskStatus execute() {
		LogHub.info(TAG, "Executing PendingCommandsTask");
		//Reset the delay ahead of further execution
		this.setDelay(-1);
		
		// Only exactly 0 triggers the default; a negative frequency is left unchanged.
		if (getInterval() == 0) {
			LogHub.debug(TAG, "PendingCommandsTask - execute - RetryFrequency is 0, resetting it to default value : " + defaultFrequency);
			this.setFrequency(defaultFrequency);
		}		
		LogHub.debug(TAG, "PendingCommandsTask - execute - calling getpending cmd");
		if (sendPendingMessages()) {
			return TaskStatus.TaskSucceeded;
		} else {
			ErrorResult errorResult = getPendingResult();
	    	// The error info is stored even when it is null, which replaces any earlier error.
	    	this.setErrorInfo(errorResult);
	    	// Only a NETWORK code gives NetworkError; a null result or any other code gives
	    	// TaskFailed.
	    	if (errorResult != null && errorResult.getErrorCode() == ErrorCode.NETWORK) {
	    		return TaskStatus.NetworkError;
	    	}
			return TaskStatus.TaskFailed;
		}
	}

	@Override
	public String getName() {
		return "PendingCommandsTask";
	}

	public void setFrequency(long frequency) {
		LogHub.debug(TAG, "Setting task Frequency to : " + frequency);
		PendingCommandsTask.frequency = frequency;
	}

	@Override
	public long getInterval() {
		LogHub.info(TAG, "PendingCommandsTask::GetFrequency()");
		long frequencyOverride = this.getDelay();
		// A delay of zero or more wins over the frequency, for example a delay of 30 gives 30 even
		// when the frequency is 600. A negative delay falls through to the static frequency.
		if(frequencyOverride >= 0){
			LogHub.info(TAG, "Returning manually set frequency as : " + frequencyOverride);
			return frequencyOverride;
		}
		
		long ret = frequency;
		LogHub.info(TAG, "PendingCommandsTask: getFrequency() - returning frequency = " + ret);
		return ret;
	}	
	
	@Override
	public TaskType getTaskType() {
		return TaskType.PENDING_COMMANDS_TASK;		
	}
	
	public boolean sendPendingMessages() {
		PendingCommandsClient pendingCommandsClient = PendingCommandsClient.getInstance(context);
		// The task passes itself and the messaging-ready flag, so the client works from the
		// current channel state each time.
		return pendingCommandsClient.doGetPendingData(MsgUtils.isMessagingReady(), true, this);
	}
	
	public ErrorResult getPendingResult(){
		PendingCommandsClient pendingCommandsClient = PendingCommandsClient.getInstance(context);
		return pendingCommandsClient.getLastError();
	}
}
