/*
 * Keeps string values in a private SharedPreferences file, each one RSA-encrypted with a key pair
 * that the Android Keystore holds under the instance's alias. initialize must succeed before store
 * or get can work, because it creates the key pair when the private key, certificate or public key
 * is missing. store encrypts with the certificate's public key and saves Base64 text, and get
 * reverses this with the private key. Most failures are caught and printed, so callers see null or
 * false instead of exceptions.
 */
package com.zenrivio.android.security.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.zenrivio.debug.Tracer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MMSSecureKeyStoreImpl implements MMSSecureKeyStore {
	private static final String TAG = "MMSSecureKeyStoreImpl";

	/**
	 * Every instance opens this same file whatever its alias, so preference keys are not separated
	 * by alias, and a value written under one alias cannot be decrypted under another.
	 */
	private final static String SKS_NAME = "mms_k_store_e";
	private SharedPreferences preferences;
	private final String alias;

	public MMSSecureKeyStoreImpl(Context context, String uniqueAlias) {
		preferences = context.getSharedPreferences(SKS_NAME, Context.MODE_PRIVATE);
		alias = uniqueAlias;
	}

	@Override
	public String get(String key) {
		// Stays null when the keystore cannot be loaded or decryption fails.
		String ret = null;
		try {
			KeyStore keystore = getKeyStore();
			PrivateKey privateKey = getPrivateKey(keystore);
			String rawData = preferences.getString(key, null);

			// A missing or empty entry is returned as is, null or "", without touching the cipher.
			if (!TextUtils.isEmpty(rawData)) {
				ret = decrypt(privateKey, rawData);
			} else {
				ret = rawData;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	private AlgorithmParameterSpec createKeySpec(Context context) {
		AlgorithmParameterSpec spec = null;

		Calendar start = new GregorianCalendar();
		Calendar end = new GregorianCalendar();
		end.add(Calendar.YEAR, 10);

		int currentApiLevel = Build.VERSION.SDK_INT;

		// On API 18–22 the key gets a self-signed certificate with subject CN=alias, valid from
		// now until ten years from now. On API 23 and later the Keystore builds the certificate
		// itself.
		if (currentApiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2 && currentApiLevel < Build.VERSION_CODES.M) {
			spec = new KeyPairGeneratorSpec.Builder(context).setAlias(alias)
					.setSubject(new X500Principal("CN=" + alias)).setSerialNumber(BigInteger.valueOf(1337))
					.setStartDate(start.getTime()).setEndDate(end.getTime()).build();
		} else if (currentApiLevel >= Build.VERSION_CODES.M) {
			spec = new KeyGenParameterSpec.Builder(
					alias, KeyProperties.PURPOSE_DECRYPT).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build();
		}

		return spec;
	}

	private String decrypt(PrivateKey privateKey, String rawData) {
		String ret = null;
		try {
			// Reverses the Base64 step in encrypt, then decrypts with the same RSA transformation
			// and reads the bytes back as UTF-8.
			byte[] encryptedData = Base64.decode(rawData, Base64.DEFAULT);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);

			byte[] decryptedKey = cipher.doFinal(encryptedData);
			ret = bytesToString(decryptedKey);

		} catch (Exception ex) {
			// TODO: Handle exceptions
			ex.printStackTrace();
		}
		return ret;
	}

	private String encrypt(PublicKey publicKey, String data) {
		String ret = null;

		try {
			Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

			// Encrypt the secure key/data using public key of the generated
			// keyPair
			byte[] encryptedKey = inputCipher.doFinal(stringToBytes(data));

			ret = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
		} catch (Exception ex) {
			// TODO: Handle exceptions?
			ex.printStackTrace();
		}
		return ret;
	}

	private boolean generateKeys(Context context) {
		boolean ret = true;

		AlgorithmParameterSpec spec = createKeySpec(context);

		try {
			// Other exceptions are not caught here and reach initialize's catch, which then
			// returns false.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
			generator.initialize(spec);

			generator.generateKeyPair();

		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
			ret = false;
			if (Tracer.isLoggable(TAG, Log.ERROR)) {
				Tracer.e(TAG, "Generate key error:" + e.getMessage());
			}
		}

		return ret;
	}

	private String bytesToString(byte[] data) {
		try {
			// UTF-8 is always supported by Java, so the platform-default fallback below only runs
			// if this throws.
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new String(data);
	}

	private byte[] stringToBytes(String data) {
		try {
			return data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return data.getBytes();
	}

	@Override
	public boolean initialize(Context context) {
		boolean ret = false;
		try {
			KeyStore keyStore = getKeyStore();
			PrivateKey privateKey = getPrivateKey(keyStore);
			// Existing keys are reused, so values saved earlier can still be decrypted.
			if (hasKeys(keyStore, privateKey)) {
				ret = true;
				if (Tracer.isLoggable(TAG, Log.DEBUG))
					Tracer.d(TAG, "Keys are available");
			} else {
				ret = generateKeys(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
    public void remove(String key) {
	    // apply updates the in-memory map at once and writes to disk in the background.
	    preferences.edit().remove(key).apply();
    }
	
	@Override
	public void store(String key, String value) {
		try {
			KeyStore keyStore = getKeyStore();

			// Before initialize has created the key pair there is no certificate, so nothing is
			// stored.
			if (keyStore.getCertificate(alias) != null) {
				PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
				if (publicKey != null) {
					String encrypted = encrypt(publicKey, value);
					// A null value is written as null, which SharedPreferences treats as removing
					// the key. If encrypt fails for a non-null value, any earlier value stays.
					if (encrypted != null || value == null) {
						preferences.edit().putString(key, encrypted).apply();
					} else if (Tracer.isLoggable(TAG, Log.ERROR)) {
						Tracer.e(TAG, "Encryption failed");
					}
				} else {
					if (Tracer.isLoggable(TAG, Log.ERROR))
						Tracer.e(TAG, "No public key");
				}
			} else {
				if (Tracer.isLoggable(TAG, Log.ERROR))
					Tracer.e(TAG, "No certificate found");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private KeyStore getKeyStore() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// AndroidKeyStore reads no stream, but load must run before any entry can be read.
		keyStore.load(null);
		return keyStore;
	}

	private PrivateKey getPrivateKey(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// The Android Keystore uses no password, and this returns null when the alias has no key
		// yet.
		return (PrivateKey) keyStore.getKey(alias, null);
	}

	private boolean hasKeys(KeyStore keyStore, PrivateKey privateKey) throws KeyStoreException {
		// True only when all three parts exist. A private key without a certificate still counts
		// as missing, so new keys are generated.
		return !(privateKey == null || keyStore.getCertificate(alias) == null || keyStore.getCertificate(alias).getPublicKey() == null);
	}
}
