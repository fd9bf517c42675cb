package com.ixsarix.exceptions;

/**
 * A number too large for the type it is read into.
 */
public class OverflowException extends Exception {
	private static final long serialVersionUID = 1L;

	public OverflowException(String message) {
		super(message);
	}
}
