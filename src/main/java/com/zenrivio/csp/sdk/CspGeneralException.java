package com.zenrivio.csp.sdk;

/**
 * A CSP error: a short message and a longer description of it.
 */
public class CspGeneralException extends Exception {
    public CspGeneralException(String message, String description) {
        super(message + ": " + description);
    }
}
