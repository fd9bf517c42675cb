package com.zenrivio.android.gti.verify;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the links that the web protection hands to the browser and checks the token that such a
 * link carries: an HMAC over the whole link without its token, with a key made once on this device.
 */
public class TokenVerifier {
    private static final String PREFS = "sa.link.key";
    private static final String KEY = "key";
    private final Context mContext;

    public TokenVerifier(Context context) {
        mContext = context.getApplicationContext();
    }

    public String sign(String link) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(getKey(), "HmacSHA256"));
            byte[] digest = mac.doFinal(link.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the token is the signature of the link it came in (the link less "&token=..."). */
    public boolean verify(String link, String token) {
        String signed = link.replace("&token=" + token, "");
        return !signed.equals(link) && MessageDigest.isEqual(sign(signed).getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized byte[] getKey() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = prefs.getString(KEY, null);
        if (key == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString(KEY, key).commit();
        }
        return Base64.decode(key, Base64.NO_WRAP);
    }
}
