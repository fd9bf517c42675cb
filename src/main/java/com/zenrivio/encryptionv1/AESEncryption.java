package com.zenrivio.encryptionv1;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zenrivio.android.logging.Logger;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {

    private static final String TAG = "AESEncryption";
    private static byte key[];
    private static byte iv[];
    private static Cipher cipher;
    private static int keySalt = 1357;
    private static int ivSalt = 2468;

    /*************************************************************************************
     *    AES encryption using BlockCipherCore
     *************************************************************************************/
    private static BlockCipherCore.CipherKey prepareKey(String keyMaterial, Direction direction) throws Exception {
        BlockCipherCore.CipherKey key = new BlockCipherCore.CipherKey();
        if ((keyMaterial.length() % 2) != 0) {
            throw new Exception("Bad key material length");
        }

        for (int i = 0; i < keyMaterial.length(); i++) {
            char cval = keyMaterial.charAt(i);
            boolean isHex = ((cval >= 'A' && cval <= 'F') || (cval >= '0' && cval <= '9') ||
                    (cval >= 'a' && cval <= 'f'));
            if (!isHex) {
                throw new Exception("Bad key material data");
            }
        }

        int keyLen = keyMaterial.length() * 4;
        if (keyLen != 128 && keyLen != 192 && keyLen != 256) {
            throw new Exception("Bad key material length");
        }
        key.blockSize = 128;
        BlockCipherCore.initKey(key, direction.byteVal, keyLen, keyMaterial);
        return key;
    }

    /*
     * Encrypt a byte array with a given key and initialization vector (IV), using
     * a given mode
     */
    private static byte[] encryptBytes(byte input[], String keyMaterial,
                                       String iv, EncryptionMode mode) throws Exception {
        BlockCipherCore.CipherKey key = prepareKey(keyMaterial, Direction.EEncrypt);
        BlockCipherCore.CipherState state = new BlockCipherCore.CipherState();
        state.blockSize = 128;

        byte[] ivbytes = null;
        if (iv != null && (iv.trim().length() > 0)) {
            ivbytes = iv.getBytes();
        }

        /*
         * Initialize the cipher state for encrypt/decrypt and mode
         */
        if (BlockCipherCore.initState(state, mode.byteVal, ivbytes) != 1) {
            throw new Exception("Error initializing cipher");
        }

        /*
         * Coerce the input into something that will be a multiple of
         * the block size
         */
        int blockCount = input.length / 16;
        if ((input.length % 16) != 0) {
            blockCount++;
        }

        int inSize = blockCount * 16;
        byte[] inBytes = new byte[inSize];
        System.arraycopy(input, 0, inBytes, 0, input.length);

        byte[] outBuf = new byte[inSize];

        /*
         * Encrypt the data in one shot
         */
        BlockCipherCore.encryptBlocks(state, key, inBytes, (blockCount * 128), outBuf);

        return outBuf;
    }

    private static byte[] decryptBytes(byte input[], String keyMaterial, String iv,
                                       EncryptionMode mode) throws Exception {
        BlockCipherCore.CipherKey key = prepareKey(keyMaterial, Direction.EDecrypt);
        BlockCipherCore.CipherState state = new BlockCipherCore.CipherState();
        state.blockSize = 128;
        state.blockSize = 128;

        byte[] ivbytes = null;
        if (iv != null && (iv.trim().length() > 0)) {
            ivbytes = iv.getBytes("UTF-8");
        }

        /*
         * Initialize the cipher state for encrypt/decrypt and mode
         */
        if (BlockCipherCore.initState(state, mode.byteVal, ivbytes) != 1) {
            throw new Exception("Error initializing cipher");
        }

        /*
         * Partial blocks are not handled in decryption; the data are assumed
         * to be a multiple of the block size
         */
        int dataBlocks = input.length / 16;

        byte[] output = new byte[input.length];

        BlockCipherCore.decryptBlocks(state, key, input, (dataBlocks * 128), output);

        return output;
    }

    /*
     * Encrypt a string; the string is encoded as UTF-8 bytes first.
     */
    private static byte[] encryptString(String str, String keyMaterial,
                                        String iv, EncryptionMode mode) throws Exception {
        byte input[] = str.getBytes("UTF-8");

        return encryptBytes(input, keyMaterial, iv, mode);
    }

    /*
     * Decrypt a block of encrypted data into a UTF-8 string, cut off at the
     * first NUL character.
     */
    private static String decryptToString(byte input[], String keyMaterial,
                                          String iv, EncryptionMode mode) throws Exception {
        byte output[] = decryptBytes(input, keyMaterial, iv, mode);

        String out = new String(output, "UTF-8");

        int i = out.indexOf(0x0);

        if (i >= 0) {
            out = out.substring(0, i);
        }
        return out;

    }

    /**************************************************************************
     *    AESEncryption API's are provided below
     **************************************************************************/

    /*
     * To encrypt the data using a given key material.  The input is specified only
     * by the string to encrypt, while the key is given as key material (a hex
     * encoded string).
     */
    public static String encrypt(String strIn, String keyMaterial) throws Exception {
        return encryptBase64(strIn, keyMaterial, null);
    }

    /*
     * To decrypt data that was produced by the function above.
     */
    public static String decrypt(String strIn, String keyMaterial) throws Exception {
        return decryptBase64(strIn, keyMaterial, null);
    }


    /*
     * To encrypt the data using a given key material and initialization vector (IV).
     * The data arrive as a string and the result gets base 64-encoded.
     */
    public static String encryptBase64(String strIn, String keyMaterial,
                                String iv) throws Exception {
        byte[] encrypted = encryptString(strIn, keyMaterial, iv, EncryptionMode.EModeCBC);

        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decryptBase64(String strIn, String keyMaterial,
                                String iv) throws Exception {
        byte[] input = Base64.decode(strIn, Base64.DEFAULT);

        return decryptToString(input, keyMaterial, iv, EncryptionMode.EModeCBC);
    }

    /*
     * To encrypt the data using a password.
     */
    public static synchronized String encryptWithPassword(String inStr, String pwd, String key, int keysizelen) {
        String inStrEncoded = null;
        byte[] msgOut = null;

        inStrEncoded = Base64.encodeToString(inStr.getBytes(), Base64.NO_WRAP);
        byte[] message = Base64.decode(inStrEncoded, Base64.DEFAULT);
        try {

            boolean keygen = deriveKeys(pwd, key, keysizelen);// PBKDF2WithHmacSHA1 from API 9 on, KeyDerivation below
            if (keygen) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKey secretKey = new SecretKeySpec(AESEncryption.key, "AES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv, 0, 16));
                msgOut = cipher.doFinal(message);
                String base64MsgOut = Base64.encodeToString(msgOut, Base64.NO_WRAP);
                return base64MsgOut;
            } else
                return null;
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.ERROR))
                Logger.error(TAG, "Exception", e);
        }
        return null;
    }

    private static boolean deriveKeys(String password, String Key,int keysizelen) {
        // PBKDF2WithHmacSHA1 key gen from API 9 on, KeyDerivation below API 9
        if (Build.VERSION.SDK_INT < 9) {
            return deriveKeysFallback(password,Key,keysizelen);
        }
        byte[] salt = Key.getBytes();
        byte[] ivTemp;
        SecretKey tmp;
        SecretKeyFactory pbePbkdf2 = null;
        try {
            pbePbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            tmp = pbePbkdf2.generateSecret(new PBEKeySpec(password.toCharArray(), salt, AESEncryption.keySalt, keysizelen));
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "SecretKey gen is " + tmp + " - string is - " + tmp.toString());
            key = tmp.getEncoded();
            pbePbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            tmp = pbePbkdf2.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ivSalt, keysizelen));
            ivTemp = tmp.getEncoded();
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "IV gen is " + tmp + " - string is - " + tmp.toString());
            iv = ivTemp;
            return true;
        } catch (InvalidKeySpecException ex) {
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.error(TAG, " InvalidKeySpecException exception  " + ex);
            }
            return false;
        }
        catch(NoSuchAlgorithmException e) {
            if (Logger.isLoggable(TAG, Log.ERROR)) {
                Logger.error(TAG, " NoSuchAlgorithmException exception  " + e);
            }
            return false;
        }
    }

    private static boolean deriveKeysFallback(String password, String Key, int keysizelen) {
        boolean retval = true;
        try {
            key = KeyDerivation.derive(password, Key, keySalt, keysizelen/8);
            iv = KeyDerivation.derive(password, Key, ivSalt, keysizelen/8);

        } catch (Exception e) {
            Logger.error(TAG, "Exception while generating pwd based key/iv", e);
            retval = false;

        }
        return retval;
    }

    private enum EncryptionMode {
        EModeECB((byte) 1),
        EModeCBC((byte) 2);

        public byte byteVal;

        EncryptionMode(byte inByte) {
            byteVal = inByte;
        }
    }

    private enum Direction {
        EEncrypt(0),
        EDecrypt(1);

        public byte byteVal;

        Direction(int inByte) {
            byteVal = (byte) inByte;
        }
    }
}
