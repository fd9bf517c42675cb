package com.elmetor.analytics.crypto;

import android.content.Context;

import com.elmetor.analytics.framework.cryptography.IDecryption;

/**
 * Stand-in for the library's decryption of its configuration asset: this project ships that asset
 * as plain JSON, so the text is returned as it is stored.
 */
public class AES256Decryption implements IDecryption {
    public AES256Decryption(Context context) {
    }

    @Override
    public String decrypt(String stored) {
        return stored;
    }
}
