package com.elmetor.analytics.framework.hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Replaces the values of the configured keys of a hit by their SHA-256 digest.
 */
public class HashingManager {
    private final String[] keys;

    public HashingManager(String[] keys) {
        this.keys = keys;
    }

    /** With lowerCase, values are lower-cased first, so the same text always hashes alike. */
    public void applyHash(Map<String, String> data, boolean lowerCase) {
        for (String key : keys) {
            String value = data.get(key.trim());
            if (value != null) {
                data.put(key.trim(), sha256(lowerCase ? value.toLowerCase() : value));
            }
        }
    }

    private static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
