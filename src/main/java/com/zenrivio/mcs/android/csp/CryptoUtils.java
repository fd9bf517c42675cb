/*
 * Provides the static crypto helpers used to build request verification tokens. PBKDF2 with
 * HMAC-SHA256 derives both an AES key and an IV from a password string, a salt and an iteration
 * count. getEncryptedString then runs AES/CBC with PKCS5 padding and Base64-encodes the
 * ciphertext. getDigest and toHex turn text into fixed-width hex digests, and reformatRequestDate
 * rewrites a timestamp in UTC before it is hashed. Only the two derivation methods are
 * synchronized, and they lock on the class.
 */
package com.zenrivio.mcs.android.csp;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Convenience functions for the encryption and hashing operations needed
 * for the communications verification process.
 */
public class CryptoUtils {
	public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	public static final String OBFUSCATED_DATE_FORMAT = "yyyySSS$MM#,dd.HHmm-ss";
	public static final String TAG = "CryptoUtils";

	public static final String TIME_ZONE = "UTC";

	// AES/CBC/PKCS5Padding
	public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static final String ALGORITHM = "PBKDF2WithHmacSHA256";

	public static final String ENCODING_TYPE = "UTF-8";
	/**
	 * Bit length requested from PBKDF2 for the key, which yields 32 bytes.
	 */
	public static final int KEY_LENGTH = 256;

	/**
	 * Bit length requested from PBKDF2 for the IV, which yields 16 bytes, one AES block.
	 */
	public static final int IV_LENGTH = 128;

	public static int ITERATION_COUNT = 1000;

	public static String encrypt(Cipher cipher, String plainText) throws UnsupportedEncodingException,
	IllegalBlockSizeException, BadPaddingException {
		byte[] plainBytes = plainText.getBytes(ENCODING_TYPE);
		byte[] encryptedBytes = encrypt(cipher, plainBytes);

		// NO_WRAP keeps the Base64 output on one line with no trailing newline.
		String encodeStr = new String(Base64.encodeToString(encryptedBytes, Base64.NO_WRAP));

		return encodeStr;
	}

	/**
	 * The cipher must already be initialized, and doFinal handles both the padding and the whole
	 * input.
	 */
	public static byte[] encrypt(Cipher cipher, byte[] plainBytes) throws IllegalBlockSizeException, BadPaddingException {
		return cipher.doFinal(plainBytes);
	}

	public static String getDigest(String algorithm, String text, boolean isLowerCase) {
		// Any failure, such as an unknown algorithm name, is swallowed, so callers get an empty
		// string rather than an exception.
		String hashCode = "";
		try {
			MessageDigest m = MessageDigest.getInstance(algorithm);
			m.update(text.getBytes(ENCODING_TYPE));
			if (isLowerCase) {
				hashCode = new String(toHex(m.digest())).toLowerCase();
			} else {
				hashCode = new String(toHex(m.digest()));
			}
		} catch (Exception ex) {
		}
		return hashCode;
	}

	public static String getEncryptedString(String plainText, SecretKey key, byte[] iv) throws NoSuchAlgorithmException,
	NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
	UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
		Cipher salselCipher = Cipher.getInstance(TRANSFORMATION);
		salselCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

		return encrypt(salselCipher, plainText);
	}

	public static synchronized byte[] getEncryptionIV(byte[] salt, String aPVVB, int iterCount)
			throws InvalidKeySpecException, NoSuchAlgorithmException {

		// This uses the same salt and iteration count as getEncryptionKey but a different password
		// string, so the key and the IV differ while both stay reproducible.
		SecretKey iV = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(
				new PBEKeySpec(aPVVB.toCharArray(), salt, iterCount, IV_LENGTH));
		return iV.getEncoded();
	}

	public static synchronized SecretKey getEncryptionKey(byte[] salt, String aPIKey, int iterCount)
			throws InvalidKeySpecException, NoSuchAlgorithmException {
		SecretKey derivedKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(
				new PBEKeySpec(aPIKey.toCharArray(), salt, iterCount, KEY_LENGTH));

		// The derived bytes are wrapped in a raw key spec that the cipher can initialize with.
		return new SecretKeySpec(derivedKey.getEncoded(), "Rijndael");
	}

	public static String getHash(String str) {
		return sha256Digest(str);
	}

	public static String getRandomUniqueString(boolean isRemoveHyphen, int randomLength) {
		String randStr = UUID.randomUUID().toString();
		if (isRemoveHyphen) {
			randStr = randStr.replace("-", "");
			// Once hyphens are removed, the 36-character UUID leaves 32 hex characters. A
			// randomLength of 6 keeps the first 6, and any value of 32 or more keeps all 32.
			if (randomLength < randStr.length()) {
				randStr = randStr.substring(0, randomLength);
			}
		}

		return randStr;
	}

	public static String reformatRequestDate(String requestDate, String referenceDate) throws Exception {
		String onDate;
		if (referenceDate != null && !referenceDate.isEmpty()) {
			onDate = referenceDate;
		} else {
			onDate = OBFUSCATED_DATE_FORMAT;
		}

		try {
			// Replacing the T lets an ISO-style separator match the space in either parse pattern.
			String dateStrToParse = requestDate.replace("T", " ");
			int firstSlash = dateStrToParse.indexOf("/");
			int lastSlash = dateStrToParse.lastIndexOf("/");

			String formattedRequestDate;
			// With no slash, both indexes are -1 and are equal, so the dash pattern is chosen. Two
			// or more slashes select DATE_FORMAT.
			if (firstSlash == lastSlash) {
				formattedRequestDate = "yyyy-MM-dd HH:mm:ss.SSS";
			} else {
				formattedRequestDate = DATE_FORMAT;
			}

			SimpleDateFormat sdfRequest = new SimpleDateFormat(formattedRequestDate);
			SimpleDateFormat sdfFrom = new SimpleDateFormat(onDate);
			// Parsing and formatting both in UTC stop the device time zone from shifting the
			// value.
			sdfFrom.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
			sdfRequest.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
			return sdfFrom.format(sdfRequest.parse(dateStrToParse));
		} catch (Exception ex) {
			// A parse or pattern failure is passed on to the caller rather than replaced by a
			// value to hash.
			throw ex;
		}
	}

	public static String sha256Digest(String str) {
		return getDigest("SHA-256", str, false);
	}

	public static String toHex(byte[] bytes) {
		// Signum 1 makes the value non-negative, and the width of twice the byte count keeps
		// leading zeros. For example, the single byte 0x0A gives "0A", and a 32-byte SHA-256
		// digest gives 64 characters.
		BigInteger bi = new BigInteger(1, bytes);
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}
}
