package com.zenrivio.csp.messaging.channel;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;

import java.util.List;

/**
 * Scheduled task that sends the ACK for every unacknowledged message in the
 * message store and retries later when any of them fails.
 */
public class MessageAckTask extends ScheduledTask {

    private Context context;
    /**
     * This is static, so it is shared by all instances. -1 means no retry is pending.
     */
    private static long retryFrequency = -1;

    /**
     * Constructor
     * @param ctx Context
     */
    public MessageAckTask(Context ctx)
    {
        context = ctx;
    }

    @Override
    public TaskStatus execute()
    {
        MessageStore msgStore;
        boolean allAcked = true;

        LogHub.info("MessageAckTask", "MessageAckTask::Execute()");
        // Clears any manual delay at the start of each run, so afterwards getInterval returns
        // retryFrequency.
        setDelay(-1);

        // Init. params and objects
        msgStore = getMessageStore();

        // Send ACKs for each unacked messages
        List<String> unackedMsgs = msgStore.getUnackedMessages();
        // Every message is tried even after a failure, and one failed ACK marks the whole run as
        // failed.
        for(String message : unackedMsgs)
        {
            // The result of updateAckStatus is not checked, so allAcked reflects only the ACK
            // sends.
            if(MsgUtils.ackMessage(context, message, ChannelStatus.Acknowledged.toString()))
            {
                // Success, Update status in store
                msgStore.updateAckStatus(message, true);
            }
            else
            {
                // Failure
                allAcked = false;
                continue;
            }
        }

        // Check if all messages are acked
        if(allAcked)
        {
            // A full success clears the pending retry back to -1.
            retryFrequency = -1;
            return TaskStatus.TaskSucceeded;
        }
        else
        {
            LogHub.error("MessageAckTask", "execute(): msgStore:updateAckStatus() failed");
            // After a failure, the retry interval becomes the configured ACK frequency.
            retryFrequency = MsgUtils.getMessageAckFrequency(context);
            return TaskStatus.TaskFailed;
        }
    }

    /**
     * Sets the retry frequency
     * @param frequency
     *     retry frequency to use
     */
    public void setRetryFrequency(long frequency)
    {
        retryFrequency = frequency;
    }

    @Override
    public long getInterval()
    {
        LogHub.info("MessageAckTask", "MessageAckTask::GetFrequency()");
        long freq = getDelay();
        // If not manually set, then use auto frequency
        if(freq >= 0)
        {
            LogHub.info("MessageAckTask", "Returning manually set frequency as : " + freq);
            return freq;
        }
        else
        {
            // This is -1 when the last run succeeded or no run has happened yet.
            return retryFrequency;
        }
    }

    @Override
    public TaskType getTaskType()
    {
        return TaskType.MESSAGE_ACK_TASK;
    }

    /**
     * Returns a new MessageStore.
     */
    public MessageStore getMessageStore()
    {
        return new MessageStore(context);
    }

    @Override
    public String getName()
    {
        return "MessageAckTask";
    }

}
