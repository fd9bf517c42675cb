package com.zenrivio.android.security;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The public key that signs the Wi-Fi check server's answers (X.509, base64).
 */
public final class BuiltInKey {
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAz+CKocxDjQEYEEr9tDi3gP8HAjAHc6EhPQ8DMt2ldtyD0hn4VB08FnI/6cDGhlNsVAadbqTZ/iytVUQ5UP9fm9r8ErkaFk3pFWAdJSagAd68yUwkGPZJthFb3PP2oGPuviGMgoUv9nUgHhd/xYNDCYpyZLisc1xdY8+LWx+BLUTNhUoCgxq9KSphO05IuhQPSrilwt0/54hTkIu0JEiy5v/ACFZAp4dTXvOHJmIGZX/7ylp8xJkWUK+aY4zn3Q2bzqZHZwh1Dv+5z8bb5iggd8V042pNAc3ZnzS89Arug35J5B/kmEfUICXsuwXTUngGCiHst+ClFxGyVpupi0iN6wIDAQAB";

    private BuiltInKey() {
    }

    public static Object getPublicKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
    }
}
