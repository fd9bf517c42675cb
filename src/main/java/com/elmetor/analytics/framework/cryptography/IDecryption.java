package com.elmetor.analytics.framework.cryptography;

/**
 * Turns the stored form of the analytics configuration into its JSON text.
 */
public interface IDecryption {
    String decrypt(String stored);
}
