/*
 * Successful outcome of a Box, holding one value that may be null. Equality and hash follow the
 * held value, so two Full boxes with equal values match, while any object that is not a Full never
 * does.
 */
package com.lanvenix.util;

/**
 * A box holding a value.
 */
public class Full<T> implements Box<T> {
    private final T value;

    public Full(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Full)) {
            return false;
        }
        final Object other = ((Full<?>) o).value;
        // Two null values count as equal, which matches the hash of 0 used for null.
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return String.format("Full[%s]", value);
    }
}
