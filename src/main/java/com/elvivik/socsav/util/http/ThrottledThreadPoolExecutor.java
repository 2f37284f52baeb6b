/*
 * Two shared pools of three worker threads each: one takes queued tasks through a
 * LifoBlockingQueue, the other in submission order.
 */
package com.elvivik.socsav.util.http;

import com.elvivik.socsav.util.LifoBlockingQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThrottledThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Core and maximum sizes are equal, so this keep-alive only matters if core threads are
     * allowed to time out.
     */
    private static final int TIMEOUT_SECONDS = 10;
    private final static int THREAD_COUNT = 3;

    public static final Executor LIFO_EXECUTOR = new ThrottledThreadPoolExecutor(new LifoBlockingQueue<Runnable>());
    /**
     * Uses an unbounded LinkedBlockingQueue, so extra tasks wait in the queue rather than being
     * rejected.
     */
    public static final Executor FIFO_EXECUTOR = new ThrottledThreadPoolExecutor(new LinkedBlockingQueue<Runnable>());

    private ThrottledThreadPoolExecutor(BlockingQueue<Runnable> queue) {
        // Core threads, max threads, keep-alive time, unit
        super(THREAD_COUNT, THREAD_COUNT, TIMEOUT_SECONDS, TimeUnit.SECONDS, queue);
    }

}
