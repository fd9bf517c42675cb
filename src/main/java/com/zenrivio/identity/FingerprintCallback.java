package com.zenrivio.identity;

/**
 * What a fingerprint check tells its listener.
 */
public interface FingerprintCallback {
    /** A finger was recognised. */
    void onAuthenticated();

    /** The listener was taken off the check. */
    void onRemoved();

    void onSucceeded(Object result);

    /** A finger was read but not recognised. */
    void onFailed(FingerprintResult result);

    /** The check stopped with an error. */
    void onError(FingerprintResult result);
}
