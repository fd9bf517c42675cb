package com.zenrivio.identity;

/**
 * The outcome of a fingerprint check, with the text the system gave for it.
 */
public class FingerprintResult {
    private final String message;

    public FingerprintResult(CharSequence message) {
        this.message = message == null ? "" : message.toString();
    }

    public String getMessage() {
        return message;
    }
}
