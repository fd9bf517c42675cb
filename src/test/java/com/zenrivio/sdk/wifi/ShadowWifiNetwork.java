/*
 * Replaces Robolectric's Network shadow so that a network's openConnection opens an ordinary host
 * URL connection. An HTTPS result is wrapped in Https, which forwards each call it overrides to
 * the wrapped connection. It copies the server certificates as soon as connect or getInputStream
 * succeeds. Classes that name this shadow in their Config get the behaviour for every Network,
 * including the one built in connectOpenWifi.
 */
package com.zenrivio.sdk.wifi;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Off a device a network's connections go out through the host (Robolectric's own needs Android's
 * resolver); as on a device, an HTTPS connection still tells its server certificates once closed.
 */
@Implements(Network.class)
public class ShadowWifiNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        // Non-HTTPS connections are returned as they are, unwrapped.
        URLConnection connection = url.openConnection();
        return connection instanceof HttpsURLConnection ? new Https((HttpsURLConnection) connection) : connection;
    }

    /**
     * Only the overridden methods reach c. Any other HttpsURLConnection method runs on the
     * wrapper's own inherited fields instead.
     */
    static class Https extends HttpsURLConnection {
        private final HttpsURLConnection c;
        private Certificate[] serverCertificates;

        Https(HttpsURLConnection c) {
            // The superclass only needs the URL. All real network work goes through c.
            super(c.getURL());
            this.c = c;
        }

        @Override public void setHostnameVerifier(HostnameVerifier v) { c.setHostnameVerifier(v); }
        @Override public void setSSLSocketFactory(SSLSocketFactory f) { c.setSSLSocketFactory(f); }
        @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
        @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
        @Override public void setDoInput(boolean d) { c.setDoInput(d); }
        @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        @Override public void setRequestMethod(String m) throws ProtocolException { c.setRequestMethod(m); }
        @Override public void setInstanceFollowRedirects(boolean f) { c.setInstanceFollowRedirects(f); }
        @Override public String getHeaderField(String name) { return c.getHeaderField(name); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public boolean usingProxy() { return c.usingProxy(); }
        @Override public String getCipherSuite() { return c.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
        @Override public void disconnect() { c.disconnect(); }

        @Override
        public void connect() throws IOException {
            c.connect();
            // The certificates are stored here, and getServerCertificates answers only from this
            // stored copy.
            serverCertificates = c.getServerCertificates();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            InputStream in = c.getInputStream();
            // getInputStream can connect implicitly without connect ever being called, so the
            // certificates are captured on this path as well.
            serverCertificates = c.getServerCertificates();
            return in;
        }

        @Override
        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            // Returns null, rather than throwing, until connect or getInputStream has succeeded on
            // this wrapper.
            return serverCertificates;
        }
    }
}
