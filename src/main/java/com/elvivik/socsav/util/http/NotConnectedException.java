/*
 * Unchecked exception with no message and no fields of its own.
 */
package com.elvivik.socsav.util.http;

public class NotConnectedException extends RuntimeException {

	private static final long serialVersionUID = -7187524410270843159L;
}
