package com.zenrivio.encryptionv1;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Bytes derived from a password and a salt string (PBKDF2 with HMAC-SHA1, the given iterations).
 */
final class KeyDerivation {
    private KeyDerivation() {
    }

    static byte[] derive(String password, String salt, int iterations, int length) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                new PBEKeySpec(password.toCharArray(), salt.getBytes(), iterations, length * 8)).getEncoded();
    }
}
