package com.zenrivio.mcs.android.csp;

import android.util.Base64;
import android.util.Log;

import com.zenrivio.csp.common.SecurityToken;

import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.SecretKey;

/**
 * Builds the security tokens used to authenticate Mcs communications
 * service web requests.
 */
public class CspSecurityContext {
	public static final String TAG = "CspSecurityContext";
	/**
	 * This cache is static and keyed only by appKey. The first derived key and IV are reused for
	 * that appKey by every instance, even when a later call passes a different iteration count or
	 * secret.
	 */
	private static HashMap<String, KeyParams> keyCache = new HashMap<String, KeyParams>();

	String appKey;

	String clientId;

	boolean emptyValue;

	int iterationCount;

	int randomLength;

	String sdkVersion;

	String secret;

	String stage;

	String vendorId;

	/**
	 * Initializes a new instance of the CspSecurityContext class.
	 * 
	 * @param appKey
	 *            The Mcs application developer key.
	 * @param secret
	 *            The Mcs application developer secret.
	 * @param vendorId
	 *            The Mcs application vendor id.
	 */
	public CspSecurityContext(String appKey, String secret, String vendorId) {
		this.appKey = appKey;
		this.secret = secret;
		this.vendorId = vendorId;
	}

	/**
	 * Initializes a new instance of the CspSecurityContext class.
	 * 
	 * @param appKey
	 *            The Mcs application developer key.
	 * @param secret
	 *            The Mcs application developer secret.
	 * @param clientId
	 *            The consumer client id.
	 * @param sdkVersion
	 *            The SDK Version.
	 * @param stage
	 *            The stage location.
	 * @param iterationCount
	 *            The iteration count to generate SecretKey and Initialization vector.
	 * @param randomLength
	 *            length of the random string.
	 */
	public CspSecurityContext(String appKey, String secret, String clientId, String sdkVersion, String stage,
			int iterationCount, int randomLength) {

		this.appKey = appKey;
		this.secret = secret;
		this.clientId = clientId;
		this.sdkVersion = sdkVersion;
		this.stage = stage;
		this.iterationCount = iterationCount;
		this.randomLength = randomLength;
	}

	private static synchronized KeyParams getKeyParams(String aPIKey, byte[] salt, int iterCount, String aPVVB) {
		KeyParams keyParams = null;

		if (keyCache.containsKey(aPIKey)) {
			keyParams = keyCache.get(aPIKey);
		} else {
			try {
				SecretKey key = CryptoUtils.getEncryptionKey(salt, aPIKey, iterCount);
				byte[] iv = CryptoUtils.getEncryptionIV(salt, aPVVB, iterCount);
				keyParams = new KeyParams(key, iv);
			} catch (Exception ex) {
				// On a derivation failure null is returned and nothing is cached, so the next call
				// tries again.
				return keyParams;
			}

			try {
				keyCache.put(aPIKey, keyParams);
			} catch (Exception ex) {
			}
		}

		return keyParams;
	}


	/**
	 * Create an array of SecurityTokens to be used with Mcs Communications
	 * Service web requests.
	 * 
	 * @param httpMethod
	 *            The http method used in the Mcs Enqueue web request.
	 * @param transactionId
	 *            The random string transactionId.
	 * @param requestDate
	 *            The request date.
	 * @param machineName
	 *            The machine name.
	 * @param ipAddress
	 *            The ipAddress.
	 * @param referenceDate
	 *            Date format string.
	 * @return An array of SecurityTokens.
	 */
	public SecurityToken[] getSecurityTokens(String httpMethod, String transactionId, String requestDate,
			String machineName, String ipAddress, String referenceDate) {
		try {
			String hash = CryptoUtils.getHash(machineName + CryptoUtils.reformatRequestDate(requestDate, referenceDate)
					+ ipAddress + appKey + secret + httpMethod + transactionId + vendorId);
			// The salt is the first 12 characters of appKey. A shorter appKey throws here, and the
			// catch below turns that into a null result.
			byte[] salt = appKey.substring(0, 12).getBytes(CryptoUtils.ENCODING_TYPE);
			KeyParams keParams = getKeyParams(appKey, salt, CryptoUtils.ITERATION_COUNT, secret);
			if (keParams == null) {
				return null;
			}

			// Six random hex characters are appended, so the ciphertext differs per call even for
			// identical inputs.
			String plainText = hash + CryptoUtils.getRandomUniqueString(true, 6);
			String verificationToken = CryptoUtils.getEncryptedString(plainText, keParams.key, keParams.iv);

			if (verificationToken.length() > 0) {
				ArrayList<SecurityToken> tokens = new ArrayList<SecurityToken>();
				tokens.add(new SecurityToken("AppKey", appKey));
				tokens.add(new SecurityToken("IPAddress", ipAddress));
				tokens.add(new SecurityToken("MachineName", machineName));
				tokens.add(new SecurityToken("RequestDate", requestDate));
				tokens.add(new SecurityToken("VendorId", vendorId));
				tokens.add(new SecurityToken("VerificationToken", verificationToken));

				// The array always holds these six tokens in this order.
				return tokens.toArray(new SecurityToken[tokens.size()]);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getSecurityTokens failed", ex);
		}

		return null;
	}

	public SecurityToken[] getTokens(String httpMethod, String payload, String requestDate, String machineName,
			String ipAddress, boolean includeVerificationTokens) {
		return getTokens(httpMethod, payload, requestDate, machineName, ipAddress, includeVerificationTokens,
				CryptoUtils.OBFUSCATED_DATE_FORMAT);
	}

	/**
	 * Obtains a set of SecurityTokens to be used with Mcs Communications
	 * Service web requests.
	 * 
	 * @param httpMethod
	 *            The http method used in the Mcs Enqueue web request.
	 * @param payload
	 *            The request payload, hashed into the signature.
	 * @param requestDate
	 *            The request date.
	 * @param machineName
	 *            The machine name.
	 * @param ipAddress
	 *            The ipAddress.
	 * @param includeVerificationTokens
	 *            Not used.
	 * @param referenceDate
	 *            Date format string.
	 * 
	 * @return An array of SecurityTokens
	 */
	public SecurityToken[] getTokens(String httpMethod, String payload, String requestDate, String machineName,
			String ipAddress, boolean includeVerificationTokens, String referenceDate) {
		String requestDateValue = "";
		try {
			String tokenSignature = "";
			// A null or empty payload leaves the signature part of the hash empty.
			if (payload != null && !payload.equals("")) {
				tokenSignature = CryptoUtils.getHash(payload);
			}

			String msgId = CryptoUtils.getRandomUniqueString(false, 0);

			// With emptyValue set, the message id and the request date are both blank in the hash
			// and in the JSON, and the date is not reformatted.
			if (emptyValue) {
				msgId = "";
			} else {
				requestDateValue = CryptoUtils.reformatRequestDate(requestDate, referenceDate);
			}

			String tokenBody = CryptoUtils.getHash(machineName + requestDateValue + ipAddress + appKey + secret
					+ httpMethod + msgId + clientId + tokenSignature);

			// The 64-character hex hash becomes 64 UTF-8 bytes, which encode to 88 Base64
			// characters.
			String dt = new String(Base64.encodeToString(tokenBody.getBytes(CryptoUtils.ENCODING_TYPE), Base64.NO_WRAP));

			String plainText = "{\"MachineName\":\"" + machineName + "\",\"RequestDate\":\"" + requestDateValue
					+ "\",\"IPAddress\":\"" + ipAddress + "\",\"MsgUniqueId\":\"" + msgId + "\",\"HttpMethod\":"
					+ "\"" + httpMethod + "\",\"ClientId\":\"" + clientId + "\",\"SignatureHash\":" + "\"" + dt
					+ "\"}";

			byte[] salt = appKey.substring(0, 12).getBytes(CryptoUtils.ENCODING_TYPE);
			// This method uses the instance's iterationCount, whereas getSecurityTokens uses
			// CryptoUtils.ITERATION_COUNT. Both go through the same appKey cache.
			KeyParams keParams = getKeyParams(appKey, salt, iterationCount, secret);
			if (keParams == null) {
				return null;
			}
			String token = CryptoUtils.getEncryptedString(plainText, keParams.key, keParams.iv);

			// The random suffix is added after the Base64 ciphertext, and the combined string is
			// then Base64-encoded again.
			token = token + CryptoUtils.getRandomUniqueString(true, randomLength);
			String acToken = new String(Base64.encodeToString(token.getBytes("UTF8"), Base64.NO_WRAP));

			if (acToken.length() > 0) {
				ArrayList<SecurityToken> tokens = new ArrayList<SecurityToken>();
				tokens.add(new SecurityToken("ak", appKey));
				tokens.add(new SecurityToken("cd", clientId));
				tokens.add(new SecurityToken("ac", acToken));
				tokens.add(new SecurityToken("st", stage));
				tokens.add(new SecurityToken("sv", sdkVersion));
				return tokens.toArray(new SecurityToken[tokens.size()]);
			}
		} catch (Exception ex) {
			Log.e(TAG, "getTokens failed", ex);
		}

		// Every failure, including a null key, ends here, so callers must handle a null array.
		return null;
	}

	public void setEmptyValue(boolean emptyValue) {
		this.emptyValue = emptyValue;
	}

	private static class KeyParams {
		private SecretKey key;
		private byte[] iv;

		public KeyParams(SecretKey key, byte[] iv) {
			this.key = key;
			this.iv = iv;
		}
	}
}
