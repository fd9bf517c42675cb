package com.zenrivio.identity;

/**
 * A fingerprint reader that a PIN screen turns on while it shows and off when it goes.
 */
public interface FingerprintAuthenticator {
    void startListening();

    void stopListening();
}
