/*
 * An exception for a failed request that can carry a numeric status code, given either to the
 * constructor or through the chaining setter.
 */
package com.renratro.android.util.exception;

public class RequestFailedException extends Exception {
	
	/**
	 * Stays 0 when one of the constructors without a status code is used, until setStatusCode is
	 * called.
	 */
	public int StatusCode;
	
	public RequestFailedException(String message) {
		super(message);
	}
	
	public RequestFailedException(String message, int statusCode) {
		super(message);
		StatusCode = statusCode;
	}

	public RequestFailedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Returns this, so a status can be attached in the same expression that throws.
	 */
	public RequestFailedException setStatusCode(int statusCode) {
		StatusCode = statusCode;
		return this;
	}
}
