/*
 * A checked exception raised when the analytics configuration cannot be used, with or without a
 * wrapped cause.
 */
package com.elmetor.analytics.framework.exception;

/**
 * The analytics configuration can't be used.
 */
public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
