package com.lanrinor.sdk.api;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolarHostnameVerifierTest {

    @Test
    public void aSubdomainCoveredByAPinnedWildcardIsVerified() {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("*.vpn.example").build();
        SSLSession session = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) ->
                        method.getName().equals("getPeerCertificates")
                                ? new Certificate[] {certificate.certificate()} : null);
        PolarHostnameVerifier verifier = new PolarHostnameVerifier(OkHostnameVerifier.INSTANCE,
                Collections.singleton("*.vpn.example"));
        assertTrue(verifier.verify("api.vpn.example", session));
    }
}
