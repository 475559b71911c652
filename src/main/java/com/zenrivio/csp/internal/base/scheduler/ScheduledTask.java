/*
 * Abstract base for scheduler tasks. Subclasses supply execute, getName and getInterval, and the
 * base keeps error info, an attempt number, a retry counter, a delay and a timestamp. The delay
 * starts at -1 and is read and written under LOCK, while the other fields are set without locking.
 */
package com.zenrivio.csp.internal.base.scheduler;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.error.ErrorResult;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ScheduledTask  extends BaseModel {
    protected ErrorResult errorInfo;

    protected int attempt;
    protected int retryCount;
    protected int index;

    long delay;
    long timestamp;
    protected TaskType taskType;
    /**
     * This lock is static, so it is shared by every task; setDelay and getDelay take it.
     */
    static ReentrantLock LOCK = new ReentrantLock(true);

    abstract public TaskStatus execute();

    @Override
    abstract public String getName() ;

    abstract public long getInterval();

    public ScheduledTask(){
        this.attempt = 0;
        this.retryCount = 0;
        this.index = 0;
        this.delay = -1;
        this.timestamp = 0;
        name = "scheduletask = ";
        type = "scheduler";
    }

    public void setDelay(long delay) {
        try {
            ScheduledTask.LOCK.lock();
            this.delay = delay;
        }  finally {
            ScheduledTask.LOCK.unlock();
        }
    }

    public void setErrorInfo(ErrorResult info) {
        errorInfo = info;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public ErrorResult getErrorInfo() {
        return errorInfo;
    }

    public int getAttempt() {
        return attempt;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public long getDelay() {
        ScheduledTask.LOCK.lock();
        try {
            return delay;
        } finally {
            ScheduledTask.LOCK.unlock();
        }
    }

    /**
     * Both defaults return true, and subclasses may override them.
     */
    public boolean isRepeating() {
        return true;
    }

    public boolean isRetryAllowed(){
        return true;
    }

    /**
     * When retries are not allowed, the counter is left unchanged and 1 is returned. Otherwise it
     * rises before being returned, so a fresh task returns 1.
     */
    public int incrementRetryCount(){
        int retryCount;
        if(isRetryAllowed())
            retryCount = ++this.retryCount;
        else
            retryCount = 1;

        return retryCount;
    }

    /**
     * The counter never drops below 0. At 0, or when retries are not allowed, it stays as it is
     * and 0 is returned; from 2 it goes to 1 and returns 1.
     */
    public int decrementRetryCount(){
        int retryCount;
        if(isRetryAllowed() && this.retryCount>0)
            retryCount = --this.retryCount;
        else
            retryCount = 0;

        return retryCount;
    }
}
