/*
 * Creates one ScheduledThreadPoolExecutor when the class loads and hands the same instance to
 * every caller. Its factory names the threads ExecutorPool-1, ExecutorPool-2 and so on.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one scheduled executor the library shares: 4 core threads, all daemons, so they never keep
 * the process alive.
 */
public final class ExecutorPool {

    private static final AtomicInteger threadCount = new AtomicInteger();

    private static final ScheduledThreadPoolExecutor instance =
            new ScheduledThreadPoolExecutor(4, runnable -> {
                // incrementAndGet starts the numbering at 1 and keeps the names unique even when
                // threads are made at the same time.
                Thread thread = new Thread(runnable, "ExecutorPool-" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    private ExecutorPool() {
    }

    public static ScheduledThreadPoolExecutor getInstance() {
        return instance;
    }
}
