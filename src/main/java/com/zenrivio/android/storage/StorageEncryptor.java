package com.zenrivio.android.storage;

/**
 * Turns stored values into their stored form and back.
 */
public interface StorageEncryptor {
    String encode(String value);

    String decode(String value);
}
