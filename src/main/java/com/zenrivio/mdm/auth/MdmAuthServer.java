package com.zenrivio.mdm.auth;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The auth side of one MDM client session. The session key it hands out binds the vendor key
 * that the client logs in with: "vendorId:license:mac", where mac is the hex HMAC-SHA256 of
 * "vendorId:license" under the session key. A key whose vendor is on the blacklist is refused.
 */
public class MdmAuthServer {
    private final Context mContext;
    private String mSessionKey;

    public MdmAuthServer(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized String getSessionKey() {
        if (mSessionKey == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            mSessionKey = toHex(bytes);
        }
        return mSessionKey;
    }

    /**
     * Returns the verified key, or null when the key is malformed, not bound to this session, or
     * its vendor is blacklisted.
     */
    public synchronized MdmPlainVendorKey verifyVendor(String vendorKey) throws Exception {
        if (mSessionKey == null || vendorKey == null) {
            return null;
        }
        String[] parts = vendorKey.split(":");
        if (parts.length != 3 || parts[0].isEmpty()) {
            return null;
        }
        String expected = mac(mSessionKey, parts[0] + ":" + parts[1]);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                parts[2].toLowerCase().getBytes(StandardCharsets.US_ASCII))) {
            return null;
        }
        if (BlacklistUpdater.isBlacklisted(mContext, parts[0])) {
            return null;
        }
        return new MdmPlainVendorKey(parts[0], parts[1]);
    }

    static String mac(String sessionKey, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sessionKey.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        return toHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
