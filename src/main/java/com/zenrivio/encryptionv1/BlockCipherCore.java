/*
 * Wraps the platform AES cipher for unpadded whole-block work: initKey turns hex text into key
 * bytes, initState records ECB or CBC with a 16-byte IV, and each block call builds a fresh Cipher
 * from both. Both must be initialised first; the key's stored direction is not read, because the
 * called method picks encryption or decryption.
 */
package com.zenrivio.encryptionv1;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over whole 16-byte blocks (no padding): a key made from hex key material and a cipher state
 * for the mode (1 ECB, 2 CBC) and its IV (zeros when none is given). Calls return 1 (or the bits
 * done) on success.
 */
final class BlockCipherCore {
    private static final int MODE_ECB = 1;
    private static final int MODE_CBC = 2;

    static final class CipherKey {
        int blockSize;
        byte direction;
        byte[] keyBytes;
    }

    static final class CipherState {
        int blockSize;
        byte mode;
        byte[] iv;
    }

    private BlockCipherCore() {
    }

    static int initKey(CipherKey key, byte direction, int keyLen, String keyMaterial) {
        // keyLen is in bits: 128 gives 16 bytes from the first 32 hex characters; short text makes
        // substring throw, and non-hex text throws NumberFormatException.
        byte[] bytes = new byte[keyLen / 8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(keyMaterial.substring(2 * i, 2 * i + 2), 16);
        }
        key.direction = direction;
        key.keyBytes = bytes;
        return 1;
    }

    static int initState(CipherState state, byte mode, byte[] iv) {
        // Returns 0 on an unknown mode or an IV under 16 bytes; a longer IV is cut to its first
        // 16.
        if ((mode != MODE_ECB && mode != MODE_CBC) || (iv != null && iv.length < 16)) {
            return 0;
        }
        state.mode = mode;
        state.iv = new byte[16];
        if (iv != null) {
            System.arraycopy(iv, 0, state.iv, 0, 16);
        }
        return 1;
    }

    static int encryptBlocks(CipherState state, CipherKey key, byte[] input, int bits, byte[] output) throws Exception {
        return run(Cipher.ENCRYPT_MODE, state, key, input, bits, output);
    }

    static int decryptBlocks(CipherState state, CipherKey key, byte[] input, int bits, byte[] output) throws Exception {
        return run(Cipher.DECRYPT_MODE, state, key, input, bits, output);
    }

    private static int run(int opmode, CipherState state, CipherKey key, byte[] input, int bits, byte[] output) throws Exception {
        SecretKeySpec spec = new SecretKeySpec(key.keyBytes, "AES");
        Cipher cipher;
        if (state.mode == MODE_CBC) {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(opmode, spec, new IvParameterSpec(state.iv));
        } else {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(opmode, spec);
        }
        // bits/8 bytes are processed into output from offset 0; without padding this must be whole
        // blocks, so 256 bits means two.
        cipher.doFinal(input, 0, bits / 8, output, 0);
        return bits;
    }
}
