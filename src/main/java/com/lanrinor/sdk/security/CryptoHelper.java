package com.lanrinor.sdk.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.lanrinor.sdk.client.TBLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class handles encrypting and decrypting information stored in shared preferences.
 * <p/>
 * If there is a symmetric key stored in the preferences:
 * - encrypt and decrypt use the symmetric key with CBC
 * <p/>
 * If there is no symmetric key stored:
 * - a key is taken from the Android KeyStore, created there if missing (AES, or an RSA key pair)
 * - if no KeyStore key can be created, a symmetric key is generated and stored in the preferences
 */
public class CryptoHelper {

    /**
     * Each constant owns its own IV slot in the preferences, stored under "ENCODED_IV" plus the
     * constant name.
     */
    public enum IVFieldType {
        PASSWORD
    }

    private static final String KEY_ALIAS = "PolarbearKey";

    private SharedPreferences prefs;

    /**
     * Constructor of the helper class
     *
     * @param prefs The shared preferences holding the symmetric key and the IVs
     */
    public CryptoHelper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Generates a new symmetric key or asymmetric keypair
     */
    private void ensureKey(Context context) {

        // Order of precedence: a stored preferences key, then an existing KeyStore entry, then a
        // new KeyStore AES key (M+), then a KeyStore RSA pair, and finally an AES key in the
        // preferences.
        try {
            // Check if we have a symmetric key
            if (!hasSymmetricKey()) {
                boolean keyGenerated = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Check if we have any keys in the android key store
                    keyGenerated = hasKeystoreEntry(KEY_ALIAS);

                    if (!keyGenerated) {
                        // Key in Keystore does not exist, so try to generate new one
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                            // If init throws, control skips to the outer catch. Neither the RSA
                            // nor the preferences fallback runs on this call.
                            kg.init(KeyGenSpecs.aesKeySpec(KEY_ALIAS));
                            try {
                                // Failures are caught here so that the RSA pair is still tried.
                                kg.generateKey();
                                keyGenerated = true;
                            } catch (Exception e) {
                                TBLog.e("CryptoHelper", Log.getStackTraceString(e));
                            }
                        }

                        if (!keyGenerated) {
                            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                            kpg.initialize(KeyGenSpecs.rsaKeySpec(context, KEY_ALIAS));
                            try {
                                kpg.generateKeyPair();
                                keyGenerated = true;
                            } catch (Exception e) {
                                TBLog.e("CryptoHelper", Log.getStackTraceString(e));
                            }
                        }
                    }
                }

                if (!keyGenerated) {
                    // No KeyStore key could be created, so generate an AES key
                    // and keep it in the shared preferences
                    KeyGenerator kg = KeyGenerator.getInstance("AES");
                    // 256 bits is 32 bytes, which encodes to 44 Base64 characters plus the
                    // trailing newline added by DEFAULT.
                    kg.init(256);
                    SecretKey key = kg.generateKey();

                    // From here on hasSymmetricKey is true, so every later encrypt and decrypt
                    // uses this key with CBC, even if a KeyStore entry appears.
                    storeSymmetricKey(Base64.encodeToString(key.getEncoded(), Base64.DEFAULT));
                }
            }
        } catch (NoSuchProviderException | InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            TBLog.e("CryptoHelper", Log.getStackTraceString(e));
        }
    }

    /**
     * Checks if the Android KeyStore has an entry saved for the key parameter
     *
     * @param key The alias of the key entry
     * @return TRUE if there is an entry in the KeyStore otherwise FALSE
     */
    private static boolean hasKeystoreEntry(String key) {
        boolean hasKey = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Create and load keystore
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                // Confirm that key exists
                KeyStore.Entry entry = keyStore.getEntry(key, null);

                if (entry != null) {
                    hasKey = true;
                }
            }
        } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | RuntimeException e) {
            // Any failure, including runtime ones, is reported as "no entry".
            TBLog.e("CryptoHelper", Log.getStackTraceString(e));
        }

        return hasKey;
    }

    /**
     * Checks to see if we have a symmetric key saved in preferences
     * if we have one that automatically determines what key to use
     * for encrypting and decrypting
     */
    private boolean hasSymmetricKey() {

        String symKey = getSymmetricKey();
        // getSymmetricKey returns an empty string when nothing is stored, so a missing key reads
        // as false.
        return !TextUtils.isEmpty(symKey);
    }

    /**
     * Encrypts the input and stores the IV used under the given field type.
     *
     * @param input The String to encrypt
     * @return A Base64 encoded String of encrypted data, or an empty String on failure
     */
    public String encrypt(Context context, IVFieldType fieldType, String input) {
        // make sure that we get a key for encrypting/decrypting
        ensureKey(context);
        // true selects the public half when the KeyStore entry is an RSA pair.
        Pair<Key, Boolean> key = loadKey(KEY_ALIAS, true);

        try {
            if (key != null && key.first != null) {
                Cipher encryptCipher = null;
                if (key.first instanceof SecretKeySpec || key.first instanceof SecretKey) {
                    Key encryptKey = key.first;

                    // a key from the preferences or a device below marshmallow encrypts with CBC
                    if (key.second || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                        encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey);

                        // Store IV
                        AlgorithmParameterSpec parameterSpec = encryptCipher.getParameters().getParameterSpec(IvParameterSpec.class);
                        storeEncodedIv(fieldType, Base64.encodeToString(((IvParameterSpec) parameterSpec).getIV(), Base64.DEFAULT));
                    } else {
                        encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                        encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey);

                        // Store IV
                        AlgorithmParameterSpec parameterSpec = encryptCipher.getParameters().getParameterSpec(GCMParameterSpec.class);
                        storeEncodedIv(fieldType, Base64.encodeToString(((GCMParameterSpec) parameterSpec).getIV(), Base64.DEFAULT));
                    }

                } else if (key.first instanceof RSAPublicKey) {
                    Key encryptKey = key.first;
                    // The RSA path stores no IV. PKCS#1 v1.5 limits the input to the modulus size
                    // minus 11 bytes; a 2048-bit key takes at most 245 bytes.
                    encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                    encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey);
                }

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, encryptCipher);
                cipherOutputStream.write(input.getBytes("UTF-8"));
                // close runs doFinal, which writes the last padded CBC block or the GCM tag.
                // Without it the output would be incomplete.
                cipherOutputStream.close();
                byte[] encryptedBytes = outputStream.toByteArray();

                // DEFAULT inserts newlines every 76 characters, and the DEFAULT decoder in decrypt
                // accepts them.
                return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
            } else {
                // we didn't have a valid key
                TBLog.e("CryptoHelper", "Encryption key is null.");
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException |
                InvalidKeyException | InvalidParameterSpecException | IOException e) {
            TBLog.e("CryptoHelper", Log.getStackTraceString(e));
        }

        return "";
    }

    /**
     * Decrypt the provided encryptedString
     *
     * @param encryptedString The String to decrypt
     * @return A String of decrypted data
     */
    public String decrypt(IVFieldType fieldType, String encryptedString) {
        // false selects the private half when the KeyStore entry is an RSA pair.
        Pair<Key, Boolean> key = loadKey(KEY_ALIAS, false);

        if (key != null && key.first != null) {
            // a symmetric key from the preferences always uses CBC
            return decryptWithKey(key.first, fieldType, encryptedString, !key.second);
        }

        return "";
    }

    /**
     * Decrypts with the given key. A secret key uses GCM when GCM is preferred and the
     * device is on marshmallow or newer, CBC otherwise.
     *
     * @param key             The key to decrypt the message with
     * @param encryptedString The string to decrypt
     * @param preferGcm       Whether or not we prefer the gcm cipher
     * @return A decrypted string, or an empty string on failure
     */
    private String decryptWithKey(Key key, IVFieldType fieldType, String encryptedString, boolean preferGcm) {
        try {
            AlgorithmParameterSpec parameterSpec;

            Cipher decryptCipher = null;

            if (key instanceof SecretKey) {
                // If no IV was stored for this field type, init fails and the catch below returns
                // an empty string.
                byte[] ivBytes = Base64.decode(getEncodedIv(fieldType), Base64.DEFAULT);
                // Check if this is a value encrypted with CBC
                if (!preferGcm || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    parameterSpec = new IvParameterSpec(ivBytes);
                } else {
                    decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // A 128-bit tag means the last 16 bytes of the ciphertext are the GCM
                    // authentication tag.
                    parameterSpec = new GCMParameterSpec(128, ivBytes);
                }

                decryptCipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
            } else if (key instanceof PrivateKey) {
                decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                decryptCipher.init(Cipher.DECRYPT_MODE, key);
            }

            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedString, Base64.DEFAULT)), decryptCipher);

            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return new String(bytes, 0, bytes.length, "UTF-8");

        } catch (Exception e) {
            // A tag mismatch (AEADBadTagException) means the data doesn't match the key;
            // it is not logged
            String stacktraceString = Log.getStackTraceString(e);
            // Matching on the stack trace text also catches the exception when it arrives wrapped
            // as a cause.
            if (stacktraceString.contains("AEADBadTagException")) {
                return "";
            }

            TBLog.e("CryptoHelper", Log.getStackTraceString(e));
        }

        return "";
    }

    /**
     * Returns the symmetric key from the prefs if there is one, otherwise the key
     * from the Android KeyStore
     *
     * @param key The key alias used for key store
     * @return The key (or null) and whether it is the symmetric key from the prefs
     */
    private Pair<Key, Boolean> loadKey(String key, boolean isEncrypting) {
        // Get secret key
        Key keyFromStorage = null;

        // This is true whenever a preferences key exists, and it is also returned as the pair's
        // second value.
        boolean isCbc = hasSymmetricKey();
        if (isCbc) {
            String symKey = getSymmetricKey();
            byte[] keyBytes = Base64.decode(symKey, Base64.DEFAULT);
            keyFromStorage = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Create and load keystore
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);

                    KeyStore.Entry entry = keyStore.getEntry(key, null);
                    if (entry != null) {
                        if (entry instanceof KeyStore.SecretKeyEntry) {
                            // Key present in key store, try to retrieve it
                            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) entry;
                            keyFromStorage = secretKeyEntry.getSecretKey();
                        } else if (entry instanceof KeyStore.PrivateKeyEntry) {
                            // a certificate and a private and public key were generated,
                            // specify which to return based on isEncrypting
                            keyFromStorage = isEncrypting ? getRsaPublicKey(entry) : getRsaPrivateKey(entry);
                        }
                    }
                } catch (IOException | CertificateException | UnrecoverableEntryException | KeyStoreException | NoSuchAlgorithmException | NullPointerException e) {
                    // The key stays null, and callers then return an empty string.
                    TBLog.e("CryptoHelper", "Error loading Android Keystore during CryptoHelper#getKey, key was not retrieved");
                }
            } else {
                TBLog.e("CryptoHelper", "Key was not retrieved");
            }
        }

        // The pair itself is never null, but its first value may be.
        return new Pair<>(keyFromStorage, isCbc);
    }

    private static RSAPublicKey getRsaPublicKey(KeyStore.Entry entry) {
        // The public key comes from the entry's certificate, since the private key entry holds
        // only the private key and the certificate.
        return (RSAPublicKey) ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
    }

    private static PrivateKey getRsaPrivateKey(KeyStore.Entry entry) {
        return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
    }

    /**
     * Retrieves the symmetric key from the prefs
     *
     * @return The Base64 encoded symmetric key, or an empty String if none is stored
     */
    private String getSymmetricKey() {
        return prefs.getString("SYM_KEY", "");
    }

    /**
     * Store symmetric key for retrieval later
     *
     * @param symmetricKey The value that is to be stored
     */
    private void storeSymmetricKey(String symmetricKey) {
        // commit writes synchronously, so the key is persisted before any data is encrypted with
        // it.
        prefs.edit().putString("SYM_KEY", symmetricKey).commit();
    }

    /**
     * Retrieves the stored encoded Initialization Vector for the field type
     *
     * @return The Base64 encoded Initialization Vector, or an empty String if none is stored
     */
    private String getEncodedIv(IVFieldType fieldType) {
        return prefs.getString("ENCODED_IV" + fieldType, "");
    }

    /**
     * Store the encoded initialization vector used for encryption
     *
     * @param encodedIv The Base64 encoded initialization vector
     */
    private void storeEncodedIv(IVFieldType fieldType, String encodedIv) {
        // commit writes synchronously, so the IV is persisted before the ciphertext is returned.
        prefs.edit().putString("ENCODED_IV" + fieldType, encodedIv).commit();
    }
}
