/*
 * Registers a JVM security provider named AndroidKeyStore that supplies an AES key generator and a
 * key store, both backed by one shared static map, so code that creates and reads keystore keys
 * can run under Robolectric. Generator puts each key it makes into KEYS under the alias taken from
 * its KeyGenParameterSpec, and Spi reads, lists and deletes entries in that same map. install must
 * run before code asks for the AndroidKeyStore provider. Keys stay in the map for the life of the
 * JVM unless an entry is deleted, so later tests in the same run can see earlier keys.
 */
package com.zenrivio.identity.testing;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** An in-memory "AndroidKeyStore" (AES keys only) for tests; the JVM has no Android keystore. */
public final class TestKeyStore extends Provider {
    /**
     * Shared by Generator and Spi; every access in this class locks on the map itself, because
     * HashMap is not thread-safe.
     */
    static final Map<String, SecretKey> KEYS = new HashMap<String, SecretKey>();

    private TestKeyStore() {
        super("AndroidKeyStore", 1.0, "test key store");
        // The JCA maps "type.algorithm" entries to class names and creates them by reflection, so
        // both nested classes are public static with no-arg constructors.
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static void install() {
        // Repeated calls from several tests add the provider only once per JVM.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new TestKeyStore());
        }
    }

    public static class Generator extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) { random = r; }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
            // The unchecked cast means any other spec type throws ClassCastException; init by size
            // or random alone leaves alias null, and the key is then stored under a null map key.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            // A size of zero or less in the spec keeps the current size, 256 unless set otherwise.
            if (spec.getKeySize() > 0) size = spec.getKeySize();
        }
        @Override protected void engineInit(int keysize, SecureRandom r) { size = keysize; }
        @Override protected SecretKey engineGenerateKey() {
            // The key length in bytes is size / 8: 256 bits gives a 32-byte key, 128 bits a
            // 16-byte key.
            byte[] bytes = new byte[size / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Storing the key under its alias is what lets Spi.engineGetKey return it later, as a
            // real keystore would.
            synchronized (KEYS) { KEYS.put(alias, key); }
            return key;
        }
    }

    public static class Spi extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias yields null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { synchronized (KEYS) { return KEYS.get(alias); } }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The cast limits entries to secret keys; the password and certificate chain are
            // ignored.
            synchronized (KEYS) { KEYS.put(alias, (SecretKey) key); }
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { synchronized (KEYS) { KEYS.remove(alias); } }
        @Override public Enumeration<String> engineAliases() { synchronized (KEYS) { return Collections.enumeration(KEYS.keySet()); } }
        @Override public boolean engineContainsAlias(String alias) { synchronized (KEYS) { return KEYS.containsKey(alias); } }
        @Override public int engineSize() { synchronized (KEYS) { return KEYS.size(); } }
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsCertificateEntry(String cert) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store and load are no-ops because keys live only in KEYS; KeyStore requires load before
         * other calls, so it has to succeed.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
