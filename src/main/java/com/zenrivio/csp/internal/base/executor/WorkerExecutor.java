/*
 * Provides one lazily created, shared thread pool for background work, plus a factory for other
 * pools with named threads. execute runs a task inline when called off the main thread and queues
 * it on the shared pool only from the main thread; submit always queues and returns a Future. Pool
 * threads are daemon threads named after the pool's tag.
 */
package com.zenrivio.csp.internal.base.executor;

import android.os.Looper;
import android.util.Log;

import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class WorkerExecutor {
    private static final String TAG = "a";

    private static long keepAliveSeconds = 16L;
    private static int poolSize = 10;
    private static ThreadPoolExecutor executor = null;

    // This is a general purpose utility. No instances of this class should be created.
    private WorkerExecutor() {
    }

    /**
     * Synchronized so concurrent first calls create only one shared pool.
     */
    public static synchronized ThreadPoolExecutor getExecutor() {
        if (null == executor) {
            executor = createExecutor(poolSize, TAG);
        }
        return executor;
    }

    public static ThreadPoolExecutor createExecutor(int poolSize, String tag) {
        // Core and maximum sizes are equal and the queue is unbounded, so at most poolSize tasks
        // run at once and the rest wait instead of being rejected.
        ThreadPoolExecutor exec = new ThreadPoolExecutor(
            poolSize,
            poolSize,
            keepAliveSeconds,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new NamedThreadFactory(tag));
        // Lets core threads stop after the 16-second keep-alive too, so an idle pool shrinks to no
        // threads.
        exec.allowCoreThreadTimeOut(true);

        return exec;
    }

    public static void execute(Runnable runnable) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // An inline run blocks the caller and its exceptions reach the caller, while a queued
            // task's exceptions stay in a Future this method discards.
            runnable.run();
        } else {
            getExecutor().submit(runnable);
        }
    }

    public static Future<?> submit(Runnable runnable) {
        return getExecutor().submit(runnable);
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String namePrefix;

        /**
         * Creates a new ThreadFactory with the specified prefix.
         * @param namePrefix of the threads in the pool.
         */
        public NamedThreadFactory(final String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(final Runnable r) {
            // Daemon threads do not keep the JVM from exiting.
            Thread t = new WorkerThread(r, namePrefix);
            t.setDaemon(true);
            return t;
        }
    }

    private static class WorkerThread extends Thread {
        /**
         * Shared by the threads of every pool, so numbering keeps rising across pools; the first
         * thread any pool makes gets suffix 1, such as "a - WorkerThread-1".
         */
        private static final AtomicInteger threadCount = new AtomicInteger(1);

        public WorkerThread(final Runnable r,final String namePrefix) {
            super(r, namePrefix + " - WorkerThread-" + threadCount.getAndIncrement());
        }

        @Override
        public void run() {
            try {
                super.run();
            } catch (Throwable t) {
                // Exceptions from submitted tasks are held in their Future, so only throwables
                // escaping the pool's worker loop reach this catch, which logs them and lets the
                // thread end.
                if (LogHub.isLoggable(TAG, Log.WARN)) {
                    LogHub.warnWithThrowable(TAG, this.getName() + " died.", t);
                }
            }
        }
    }
}
