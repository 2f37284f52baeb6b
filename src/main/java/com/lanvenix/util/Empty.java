/*
 * A Box that never holds a value: get always throws UnsupportedOperationException.
 */
package com.lanvenix.util;

public class Empty<T> implements Box<T>{
	public Empty() {}

	@Override
	public T get() {
		throw new UnsupportedOperationException("Cannot resolve value on Empty");
	}

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Empty;
    }

    @Override
    public int hashCode() {
        // Every Empty equals every other, so all share one hash taken from the class.
        return Empty.class.hashCode();
    }

    @Override
    public String toString() {
        return String.format("Empty");
    }
}
