// Stand-in for the SSL-strip check server: a local HTTPS server whose page carries the check token and its certificate fingerprint signed with its own key.
package com.zenrivio.sdk.wifi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class WifiCheckServer {
    /** The private half of the key whose public half the app holds (com.zenrivio.android.security.BuiltInKey). */
    private static final String SIGNING_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDP4IqhzEONARgQSv20OLeA/wcCMAdzoSE9DwMy3aV23IPSGfhUHTwWcj/pwMaGU2xUBp1upNn+LK1VRDlQ/1+b2vwSuRoWTekVYB0lJqAB3rzJTCQY9km2EVvc8/agY+6+IYyChS/2dSAeF3/Fg0MJinJkuKxzXF1jz4tbH4EtRM2FSgKDGr0pKmE7Tki6FA9KuKXC3T/niFOQi7QkSLLm/8AIVkCnh1Ne84cmYgZlf/vKWnzEmRZQr5pjjOfdDZvOpkdnCHUO/7nPxtvmKCB3xXTjak0BzdmfNLz0Cu6DfknkH+SYR9QgJey7BdNSeAYKIey34KUXEbJWm6mLSI3rAgMBAAECggEABijrMrwwzD7aDbGLLwn3NhVYidIOhnih2YNWXu1+d7U1Gsa2OxfarfeYuT6DI3vZW+wOQjcUVpnQURSCdkn69U1Z5twhT8PjQkTk2DL6ztNg2L4u26aArKp7BGMeTcZoTq4D0eJMd4sk9n9Pw/SNyfyWQzHNumVkRw7hXEPkugigOh8lf4PFxiIS2T3A8OPXGztn9dDGT2q8wBnoLv80xZg4jFOd24y+INswYdAzjmBj3uMU9tlptpmUbzUU6+Ee/ilWf21P7nB5Z4KjLtvnULoc7Tm1e+SvNqA39nggFsi0ohdKxRuSs+2J81SaB4QaHq0ikpbSNaJO5d1rA6aE8QKBgQDqCQsSTQS5PYZeAzGGpGwJU528YXv4P7OkU0SGQIo1L9Jtr5lj5wRTVe2tyDBC1SPUwEUIfSVYh2/deRyrC1m0Cm2AWGu6et4LUaK2VoRVGjgIRjf3ySeku6BeusEzgOJE/f5dn5+iPLd2G5xW5fzEruuTAJlPGLWur8ck3u/+PQKBgQDjYwS5BavcH1XYElTkApIkJKX1nFb7LE53f+TNRrETXFofZA2DfGl4DANQI9oNknnpcQsxDvtx2r4mzC7WIl9seZEDEUYS7sWwmpwDnf9BqMRO6Md2fjrBxEfVTQzBN8LaFVVaGU3KE+kTHRkokaNgoKY8OVX+qrcqYoEXHpDnRwKBgA6G6S0FotlsvD5xrE1TP3GEwzHCS1OpgJkeog5DS1Dp2wH7+GV/HYGev9YdqwE7AbJfDOnt+rd4ELWKowDq/3Jxg0KIOoekwMurEZKH5Eb0Da5VzXuP/On4y4eVyBBOW700lulw0xPa+PhX1mh+diYvRWgmjV2fhweE2bOsMvFxAoGAOHQqBQG6dHE3L+kFOILG48BRj9Qb6EpMxPB0zt5BMmxYV7jQfheSW+Kno+ryxTHboLCXNbvhg5fqY9mHu1RXWqgn75oHSsYLQNhx6Zf9esC61FiIxQt77QWdTADQLNx6PQjU4wSrQoOE92DfESpvZJseCo+1oP+jcBt6r1HAahsCgYEA5FusPLG6fvd5FLgTw7f5K1LXHXZIDGY9ys+HDaOT7fAihX2ab2UUEhZQegoR0pnJIB3XYQVP74yIuxOeUBS2ASRroq2uBCB+PsvFJDhPaY0+9s5Md9QNtpfpFm+kLYihGbq4j+dQ5M3fYTmRQgIvdqDgXv1iFRCCdDLnb/XuJGI=";

    private static WifiCheckServer running;

    private final HttpsServer server;
    private final HeldCertificate certificate;
    private final String token;

    private WifiCheckServer(int port, String token) throws Exception {
        this.token = token;
        certificate = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverCerts.sslContext()));
        server.createContext("/wifiauth", this::answer);
    }

    /** Starts the server once on a free port of this machine; token is the check token the app looks for. */
    public static synchronized WifiCheckServer start(String token) throws Exception {
        if (running == null) {
            running = new WifiCheckServer(0, token);
            running.server.start();
        }
        return running;
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/wifiauth";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body;
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(certificate.certificate().getEncoded());
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : sha1) {
                if (fingerprint.length() > 0) {
                    fingerprint.append(':');
                }
                fingerprint.append(String.format("%02x", b));
            }
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNING_KEY)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(fingerprint.toString().getBytes(StandardCharsets.UTF_8));
            body = "<html><body>" + token + "<WifiAuth>" + Base64.getEncoder().encodeToString(signature.sign()) + "</WifiAuth></body></html>";
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the server alone: java com.zenrivio.sdk.wifi.stub.WifiCheckServer [port [token]], on the
     * program's SSL check URL (https://localhost:8443/wifiauth) with its check token.
     */
    public static void main(String[] args) throws Exception {
        WifiCheckServer server = new WifiCheckServer(servers.RecordFiles.port(args, 8443), args.length > 1 ? args[1] : "wifi-auth-check");
        server.server.start();
        System.out.println("Wi-Fi check server on " + server.url());
    }
}
