/*
 * Returns the SHA-1 digest of a string's UTF-8 bytes as 40 lower-case hex characters, turning a
 * missing SHA-1 provider into an IllegalStateException.
 */
package com.zenrivio.encryptionv1;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of stored secrets (the PIN): SHA-1, as lower-case hex.
 */
public final class HashUtils {
    private HashUtils() {
    }

    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // A Byte formats as unsigned, so -1 gives ff, and %02x pads 10 to 0a, keeping two
                // characters per byte.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
