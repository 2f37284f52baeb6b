/*
 * A LinkedBlockingDeque that sends every tail insert to the head instead. Consumers that call take
 * or poll, which remove from the head, therefore get the newest element first.
 */
package com.elvivik.socsav.util;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Unbounded blocking queue that hands out the most recently queued element first: every insert
 * goes to the head, and take/poll already remove from the head.
 */
public class LifoBlockingQueue<E> extends LinkedBlockingDeque<E> {

    private static final long serialVersionUID = 1L;

    public LifoBlockingQueue() {
        super();
    }

    @Override
    public boolean add(E e) {
        // addFirst throws instead of returning false when the deque is full, but the no-argument
        // constructor gives a capacity of Integer.MAX_VALUE.
        addFirst(e);
        return true;
    }

    @Override
    public boolean offer(E e) {
        return offerFirst(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return offerFirst(e, timeout, unit);
    }

    @Override
    public void put(E e) throws InterruptedException {
        putFirst(e);
    }
}
