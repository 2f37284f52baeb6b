/*
 * Failed outcome of a Box: it carries the Throwable that explains why there is no value, and get
 * throws instead of returning, with that Throwable as the cause so callers can see why.
 */
package com.lanvenix.util;

/**
 * A box holding no value, only the reason why there is none.
 */
public class Failure<T> implements Box<T> {
    private final Throwable failure;

    public Failure(Throwable failure) {
        this.failure = failure;
    }

    public Throwable getFailure() {
        return failure;
    }

    /**
     * @throws UnsupportedOperationException always, with the failure as its cause
     */
    @Override
    public T get() {
        throw new UnsupportedOperationException("Cannot resolve value on Failure", failure);
    }

    @Override
    public String toString() {
        return String.format("Failure[%s]", failure);
    }
}
