/*
 * Keeps string values in a private SharedPreferences file, each one encrypted with RSA under a key
 * pair that the Android keystore holds under a single alias. initialize checks whether a private
 * key and certificate already exist for the alias and generates the pair if not. store encrypts
 * with the certificate's public key and saves Base64 text, while get reads that text back and
 * decrypts it with the private key. Every operation reloads the keystore, and the alias and the
 * preferences instance are the only shared state. store writes nothing until initialize has
 * created a certificate under the alias.
 */
package com.zenrivio.encryption.security.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.util.Base64
import androidx.annotation.RequiresApi
import com.zenrivio.encryption.logging.Logging
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.AlgorithmParameterSpec
import java.util.GregorianCalendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

/**
 * Use Key Store for SDK greater than or equal to API 18
 */
internal class CSPSecureKeyStoreImpl(aContext: Context, aKeyAlias: String) : CSPSecureKeyStore {
    private val tag = "CSPSecureKeyStoreImpl"
    /**
     * Declared nullable but always assigned in init, so the later non-null assertions on it hold.
     */
    private var prefs: SharedPreferences?
    private val prefsName: String = "csp_k_store_e"

    /**
     * One alias names the keystore entry that store, get and initialize look up, and forms the CN
     * of the generated certificate's subject.
     */
    private var keyAlias: String? = aKeyAlias

    private val charsetName = "UTF-8"
    private val providerName = "AndroidKeyStore"
    /**
     * Added to the current date to set the certificate end date in the legacy key spec, so a pair
     * made now expires validityYears later.
     */
    private val validityYears = 10;
    /**
     * encrypt and decrypt must use this same transformation, and its PKCS#1 padding matches the
     * padding declared in the key spec.
     */
    private val transformation = "RSA/ECB/PKCS1Padding"

    init {
        prefs = aContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Decodes decrypted bytes as UTF-8 and falls back to the platform default charset only if that
     * decoding throws.
     */
    private fun toUtf8String(bytes: ByteArray): String {
        val value: String
        try {
            value = String(bytes, Charset.forName(charsetName));
        } catch (e: UnsupportedEncodingException) {
            e.message?.let { Logging.e("$tag" + "GetDataString", it) }
            return String(bytes);
        }
        return value;
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun createKeySpec(context: Context?): AlgorithmParameterSpec? {
        val pgStartDate = GregorianCalendar();
        val pgEndDate = GregorianCalendar();
        pgEndDate.add(GregorianCalendar.YEAR, validityYears);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            ) {
            if (context != null) {
                val pgSpec: KeyPairGeneratorSpec = KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keyAlias!!)
                    .setSubject(X500Principal("CN=${keyAlias}"))
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .setStartDate(pgStartDate.time)
                    .setEndDate(pgEndDate.time)
                    .build();
                return pgSpec
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val kgSpec: KeyGenParameterSpec =
                KeyGenParameterSpec.Builder(keyAlias!!, KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build()
            return kgSpec
        }
        return null;
    }

    /**
     * Base64-decodes the input, RSA-decrypts it and decodes UTF-8. Any exception (null key,
     * malformed Base64, wrong key) is logged and yields null.
     */
    private fun decrypt(privateKey: PrivateKey?, input: String?): String? {
        try {
            val vals: ByteArray = Base64.decode(input, Base64.DEFAULT);
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            val values: ByteArray = cipher.doFinal(vals);
            return toUtf8String(values);
        } catch (e: Exception) {
            e.message?.let { Logging.e("$tag" + "decode", it) }
            return null
        }
    }

    /**
     * Turns the input into UTF-8 bytes, RSA-encrypts them and Base64-encodes with DEFAULT flags.
     * Any exception, including from a null key or null input, is logged and yields null.
     */
    private fun encrypt(publicKey: PublicKey?, input: String?): String? {
        try {
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val vals: ByteArray = cipher.doFinal(getDataBytes2(input))
            val value: String = Base64.encodeToString(vals, Base64.DEFAULT)
            return value;
        } catch (e: Exception) {
            e.message?.let { Logging.e("$tag" + "encode", it) }
            return null
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun generateKeyPair(context: Context?): Boolean {
        val spec: AlgorithmParameterSpec? = createKeySpec(context)
        try {
            val generator = KeyPairGenerator.getInstance("RSA", providerName)
            generator.initialize(spec)
            @Suppress("UNUSED_VARIABLE") val keyPair = generator.generateKeyPair()
        } catch (e: NoSuchAlgorithmException) {
            Logging.e(tag, "Generate key error:" + e.message)
            return false;
        } catch (e: InvalidAlgorithmParameterException) {
            Logging.e(tag, "Generate key error:" + e.message)
            return false;
        } catch (e: NoSuchProviderException) {
            Logging.e(tag, "Generate key error:" + e.message)
            return false;
        }
        return true;
    }

    /**
     * Null in gives null out, and a charset failure falls back to the default encoding.
     */
    private fun getDataBytes2(input: String?): ByteArray? {
        if (input == null) return null
        try {
            return input.toByteArray(charset(charsetName));
        } catch (e: UnsupportedEncodingException) {
            e.message?.let { Logging.e("$tag" + "getDataBytes", it) }
            return input.toByteArray();
        }
    }

    /**
     * An AndroidKeyStore instance must be loaded, here with no parameters, before any entry can be
     * read.
     */
    private fun loadKeyStore(): KeyStore {
        val keyStore = KeyStore.getInstance(providerName)
        keyStore.load(null)
        return keyStore
    }

    /**
     * Returns null when no entry exists for the alias or when the entry is not a private key.
     */
    private fun getPrivateKey(keyStore: KeyStore): PrivateKey? {
        return keyStore.getKey(keyAlias, null) as? PrivateKey
    }

    /**
     * A usable pair needs the private key plus a certificate carrying a public key, since store
     * encrypts with that certificate's key.
     */
    private fun isKeyAvailable(keyStore: KeyStore, privateKey: PrivateKey?): Boolean {
        return (privateKey != null && keyStore.getCertificate(keyAlias) != null
                && keyStore.getCertificate(keyAlias).publicKey != null)
    }

    /**
     * A missing entry returns null and a non-empty entry returns its decryption, which is null on
     * failure. A stored empty string skips decryption and is returned as "". Exceptions return
     * null, because decodedValue is still unset when the catch runs.
     */
    override fun get(aKey: String?): String? {
        var decodedValue: String? = null;
        var encodedValue: String? = null;
        try {
            val keyStore = loadKeyStore();
            val privateKey = getPrivateKey(keyStore)
            encodedValue = prefs!!.getString(aKey, null);
            if (encodedValue != null)
                Logging.d("$tag" + "get encoded Key is : ", encodedValue);

            if (!TextUtils.isEmpty(encodedValue)) {
                decodedValue = decrypt(privateKey, encodedValue)
                return decodedValue
            }
        } catch (e: Exception) {
            e.message?.let { Logging.e("$tag" + "get", it) }
            return decodedValue
        }
        if (encodedValue == null) return encodedValue
        else {
            Logging.d("$tag" + "get Key is : ", encodedValue);
            return encodedValue
        }
    }

    @RequiresApi(24)
    override fun initialize(aContext: Context?): Boolean {
        try {
            val keyStore = loadKeyStore()
            val privateKey = getPrivateKey(keyStore)
            if (privateKey != null && isKeyAvailable(keyStore, privateKey)) {
                Logging.d(tag, "Keys are available")
                return true;
            } else return generateKeyPair(aContext)
        } catch (e: Exception) {
            e.message?.let { Logging.e("$tag" + "initialize", it) }
            return false;
        }
    }

    /**
     * Deletes only the preferences entry, and the key pair under keyAlias stays in the keystore.
     */
    override fun remove(aKey: String?) {
        prefs?.edit()?.remove(aKey)?.apply()
    }

    override fun store(aKey: String?, aSecureData: String?) {
        try {
            val keyStore = loadKeyStore()
            // Without a certificate under the alias there is no public key, so nothing is written
            // and the old value stays.
            if (keyStore.getCertificate(keyAlias) == null) {
                Logging.e(tag, "No certificate found")
                return
            }
            // Logging.e's result is what this return gives back, so a missing public key also ends
            // store without writing.
            val publicKey = keyStore.getCertificate(keyAlias).publicKey ?: return Logging.e(tag, "No public key")

            val encodedValue: String? = encrypt(publicKey, aSecureData)
            if (encodedValue != null)
                Logging.d("$tag" + "STORE encoded Key is : ", encodedValue);
            // If encryption of a non-null value failed, the older value under aKey is kept.
            if (encodedValue == null && aSecureData != null) {
                Logging.e(tag, "Encryption failed, value not stored")
                return
            }
            // A null aSecureData yields a null encodedValue, and putString with null deletes any
            // older value under aKey.
            prefs!!.edit().putString(aKey, encodedValue).apply()
        } catch (e: Exception) {
            e.message?.let { Logging.e("$tag" + "store", it) }
        }

    }
}
