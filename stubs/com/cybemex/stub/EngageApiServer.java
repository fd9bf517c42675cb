// Stand-in for the engagement API server: a local HTTPS server that issues tokens, keeps what the SDK sends and answers smart link, install, delivery, registration, in-app poll and app index calls from what it holds.
package com.cybemex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class EngageApiServer {
    private final HttpsServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The smart links it knows, by short URL: the answer's fields. */
    public final Map<String, JSONObject> smartLinks = new ConcurrentHashMap<>();
    /** The app index items it hands out. */
    public final JSONArray appIndexItems = new JSONArray();
    /** Each call as "METHOD path body", in the order received. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** When run alone (main): the folder whose smartlinks.txt (one smart link's JSON answer a line, with its shortUrl) is read on each request. */
    private java.io.File records;

    public EngageApiServer() throws IOException {
        this(0, new HeldCertificate.Builder().certificateAuthority(0)
                .commonName("engagement API stand-in root").build(), false);
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder()
                .addTrustedCertificate(root.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory());
    }

    private final HeldCertificate root;

    /** On a port of this machine (0: a free one), with a certificate that the root signs (the stand-ins' own when standIns). */
    private EngageApiServer(int port, HeldCertificate root, boolean standIns) throws IOException {
        this.root = root;
        HandshakeCertificates serverCerts = standIns ? servers.StandInTls.serverCertificates()
                : new HandshakeCertificates.Builder().heldCertificate(new HeldCertificate.Builder().commonName("127.0.0.1")
                        .addSubjectAlternativeName("127.0.0.1").signedBy(root).build(), root.certificate()).build();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverCerts.sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The API's base URL, for the SDK's proxy URL setting. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void close() {
        server.stop(0);
    }

    /** The calls received on a path, as their bodies. */
    public List<JSONObject> bodies(String method, String path) throws Exception {
        List<JSONObject> bodies = new CopyOnWriteArrayList<>();
        for (String call : received) {
            String prefix = method + " " + path + " ";
            if (call.startsWith(prefix)) {
                String body = call.substring(prefix.length());
                bodies.add(body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api", "");
        String body = read(exchange.getRequestBody());
        received.add(method + " " + path + " " + body);
        if (records != null) {
            servers.RecordFiles.append(new java.io.File(records, "received.txt"), method + " " + path + " " + body);
        }
        try {
            if (path.equals("/oauth/token")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, new JSONObject().put("access_token", token).put("refresh_token", UUID.randomUUID().toString())
                        .put("token_type", "Bearer").put("expires_in", 3600));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, new JSONObject().put("statusCode", 401).put("statusMessage", "Unauthorized"));
                return;
            }
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject answer = new JSONObject().put("statusCode", 200);
            if (path.equals("/smartlink/v1")) {
                for (String line : servers.RecordFiles.lines(records == null ? null : new java.io.File(records, "smartlinks.txt"))) {
                    JSONObject kept = new JSONObject(line);
                    smartLinks.put(kept.getString("shortUrl"), kept);
                }
                JSONObject link = smartLinks.get(request.optString("smartLinkUrl"));
                if (link == null) {
                    answer = new JSONObject().put("statusCode", 404).put("statusMessage", "Unknown smart link");
                } else {
                    for (java.util.Iterator<String> keys = link.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        answer.put(key, link.get(key));
                    }
                }
            } else if (path.equals("/registration/v1/users")) {
                answer.put("userId", request.optString("userId", "").isEmpty()
                        ? UUID.randomUUID().toString() : request.getString("userId"));
            } else if (path.startsWith("/app/index/v1/")) {
                answer.put("items", appIndexItems);
            }
            send(exchange, 200, answer);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the server alone: java com.cybemex.stub.EngageApiServer [port], at the SDK's API URL
     * (https://localhost:8444/api) with the stand-ins' server certificate (servers.StandInTls);
     * smart links are added as lines of target/servers/engage/smartlinks.txt.
     */
    public static void main(String[] args) throws Exception {
        EngageApiServer server = new EngageApiServer(servers.RecordFiles.port(args, 8444), servers.StandInTls.root(), true);
        server.records = servers.RecordFiles.dir("engage");
        System.out.println("engagement API on " + server.url());
    }
}
