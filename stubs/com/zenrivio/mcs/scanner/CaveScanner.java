// Stand-in for the native engine's cloud sample lookup scanner: builds the request auth token.
package com.zenrivio.mcs.scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;

public final class CaveScanner {
    private CaveScanner() {
    }

    /** appKey:hex(HMAC-SHA256(sharedKey, operator)). */
    public static String getAuthToken(String appKey, String sharedKey, String operator) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sharedKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal(operator.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(appKey).append(':');
            for (byte b : sig) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
