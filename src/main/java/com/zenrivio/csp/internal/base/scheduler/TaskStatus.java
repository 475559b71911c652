package com.zenrivio.csp.internal.base.scheduler;

/**
 * Return code for task Schedular execution
 */
public enum  TaskStatus {
    /*
     * Indicates task was successfully executed
     */
    TaskSucceeded,
    /*
     *  Indicates task execution failed due to network error
     */
    NetworkError,
    /*
     *  Indicates task execution Canceled
     */
    TaskCancelled,
    /*
     *  Indicates task execution error due to DB error
     */
    TaskDBError,
    /*
     *  Indicates that task execution failed
     */
    TaskFailed,

    /*
    * Indicates that task needs to be removed from queue
    */
    TaskRemove
}
