package com.lanvenix.util;

/**
 * Holder whose get() either returns a value or throws; Empty is the throwing case.
 */
public interface Box<T> {
	/**
	 * Get the value of this box if available
	 * @throws UnsupportedOperationException when no value will ever be available on this box
	 * @return the value
	 */
	public T get();
}
