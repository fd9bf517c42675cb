/*
 * Checks a SHA1withRSA signature over the payload's UTF-8 bytes using a certificate's public key.
 * Only if it verifies is the payload JSON parsed with Gson into the requested type.
 */
package com.renratro.android.pss.cryptography;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.Serializable;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;

public class SignedRequest implements Serializable {

	/**
	 * Holds Base64 text. This field's name hides the Signature class, which is why the class is
	 * written with its full name below.
	 */
	public String Signature;

	public String Payload;

	@SuppressLint("NewApi")
	public <T> T extract(Class<T> clazz, Certificate cert) throws Exception {
		PublicKey publicKey = cert.getPublicKey();
		java.security.Signature signVerifier = java.security.Signature.getInstance("SHA1withRSA");
		byte[] dataBytes = Payload.getBytes("UTF-8");
		signVerifier.initVerify(publicKey);
		signVerifier.update(dataBytes);
		boolean verified = signVerifier.verify(Base64.decode(Signature, Base64.DEFAULT));

		if (!verified) {
			// A signature mismatch throws a plain Exception before any parsing, so callers never
			// get an unverified object.
			throw new Exception();
		}

		String payloadJson = Payload;
		T result = new Gson().fromJson(payloadJson, clazz);

		return result;
	}
}
