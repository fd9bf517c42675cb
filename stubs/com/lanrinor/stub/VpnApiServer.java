// Stand-in for the VPN API server: a local HTTPS server that keeps its users, places and servers and answers the client's calls from them.
package com.lanrinor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import okhttp3.CertificatePinner;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class VpnApiServer {
    /** A user of the VPN service: the sign-in token the partner hands out and what the API tells of it. */
    public static class Account {
        final int id;
        final String signInToken;
        String status = "NORMAL";
        boolean dataUnlimited;
        long dataLimitBytes;
        long upBytes;
        long downBytes;
        int planChangeRequests;

        Account(int id, String signInToken, boolean dataUnlimited, long dataLimitBytes) {
            this.id = id;
            this.signInToken = signInToken;
            this.dataUnlimited = dataUnlimited;
            this.dataLimitBytes = dataLimitBytes;
        }
    }

    /** A loopback address of its own (127.0.0.2 or the next free one), so that its port 443 leaves the usual one free. */
    private final String host;

    private static VpnApiServer running;

    private final HttpsServer server;
    private final HeldCertificate root;
    private final HeldCertificate leaf;
    private final Map<String, Account> accountsByToken = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final JsonArray countries = new JsonArray();
    private final JsonArray regions = new JsonArray();
    private final List<JsonObject> analytics = new ArrayList<>();

    /** When run alone (main): the folder whose accounts.txt and places.txt are read on each request. */
    private File records;

    private VpnApiServer(String host, int port) throws Exception {
        this.host = host;
        root = new HeldCertificate.Builder().certificateAuthority(0).commonName("VPN API stand-in root").build();
        leaf = new HeldCertificate.Builder().commonName(host).addSubjectAlternativeName(host)
                .signedBy(root).build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate()).build();
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverCerts.sslContext()));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        trustRoot();
        addRegion("US", 1, "US East", 40.7, -74.0);
        addRegion("FR", 2, "Paris", 48.9, 2.35);
    }

    /** Run alone: the stand-ins' server certificate (servers.StandInTls), users and places from the records folder. */
    private VpnApiServer(String host, int port, File records) throws Exception {
        this.host = host;
        this.records = records;
        root = servers.StandInTls.root();
        leaf = null;
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(servers.StandInTls.serverCertificates().sslContext()));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
    }

    /** Takes up the users ("signInToken unlimited|limitBytes") and places ("ISO regionId name lat lon") of the record files. */
    private synchronized void readRecords() {
        for (String line : servers.RecordFiles.lines(new File(records, "accounts.txt"))) {
            String[] f = line.split("\\s+");
            if (!accountsByToken.containsKey(f[0])) {
                boolean unlimited = f.length < 2 || "unlimited".equals(f[1]);
                addAccount(f[0], unlimited, unlimited ? 0 : Long.parseLong(f[1]));
            }
        }
        countries.asList().clear();
        regions.asList().clear();
        for (String line : servers.RecordFiles.lines(new File(records, "places.txt"))) {
            String[] f = line.split("\\s+");
            String name = String.join(" ", java.util.Arrays.copyOfRange(f, 2, f.length - 2));
            addRegion(f[0], Integer.parseInt(f[1]), name, Double.parseDouble(f[f.length - 2]), Double.parseDouble(f[f.length - 1]));
        }
    }

    /** Starts the server once on port 443 of this machine (the client's host names carry no port). */
    public static synchronized VpnApiServer start() throws Exception {
        for (int i = 2; running == null; i++) {
            try {
                running = new VpnApiServer("127.0.0." + i, 443);
                running.server.start();
            } catch (java.net.BindException inUse) {
                if (i == 254) {
                    throw inUse;
                }
            }
        }
        return running;
    }

    public String url() {
        int port = server.getAddress().getPort();
        return "https://" + host + (port == 443 ? "" : ":" + port) + "/";
    }

    /** The SPKI pins of the server's key and of its issuer, for the client's pinning. */
    public String[] pins() {
        if (leaf == null) {
            return servers.StandInTls.pins();
        }
        return new String[] {CertificatePinner.pin(leaf.certificate()), CertificatePinner.pin(root.certificate())};
    }

    public Account addAccount(String signInToken, boolean dataUnlimited, long dataLimitBytes) {
        Account account = new Account(accountsByToken.size() + 1, signInToken, dataUnlimited, dataLimitBytes);
        accountsByToken.put(signInToken, account);
        return account;
    }

    public void setAccountStatus(String signInToken, String status) {
        accountsByToken.get(signInToken).status = status;
    }

    public void addTraffic(String signInToken, long up, long down) {
        Account account = accountsByToken.get(signInToken);
        account.upBytes += up;
        account.downBytes += down;
    }

    public int planChangeRequests(String signInToken) {
        return accountsByToken.get(signInToken).planChangeRequests;
    }

    public synchronized List<JsonObject> analytics() {
        return new ArrayList<>(analytics);
    }

    private void addRegion(String iso, int id, String name, double lat, double lon) {
        JsonObject country = new JsonObject();
        country.addProperty("iso", iso);
        country.addProperty("id", 100 + id);
        country.addProperty("code", 100 + id);
        country.addProperty("name", iso);
        country.addProperty("lat", lat);
        country.addProperty("lon", lon);
        countries.add(country);
        JsonObject region = new JsonObject();
        region.addProperty("country_iso", iso);
        region.addProperty("id", id);
        region.addProperty("region_name", name);
        region.addProperty("dns_prefix", iso.toLowerCase() + id);
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lon", lon);
        region.add("location", location);
        regions.add(region);
    }

    /** Lets this process trust the server's issuer, as a device trusts a public CA. */
    private void trustRoot() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("vpn-api-root", root.certificate());
        File file = File.createTempFile("vpn-api-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        String query = exchange.getRequestURI().getQuery();
        String method = exchange.getRequestMethod();
        try {
            if (records != null) {
                readRecords();
                servers.RecordFiles.append(new File(records, "received.txt"), method + " " + path);
            }
            if ("POST".equals(method) && ("auth".equals(path) || "token".equals(path))) {
                JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                Account account = accountsByToken.get(body.get("token").getAsString());
                if (account == null) {
                    send(exchange, 401, "");
                    return;
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, account);
                exchange.getResponseHeaders().add("Authorization", session);
                send(exchange, 200, session);
                return;
            }
            Account account = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            if (account == null) {
                send(exchange, 401, "");
                return;
            }
            if ("GET".equals(method) && "user".equals(path)) {
                JsonObject user = new JsonObject();
                user.addProperty("vpn_token", "vpn-" + account.id + "-" + UUID.randomUUID());
                user.addProperty("account_status", account.status);
                user.addProperty("id", account.id);
                user.addProperty("is_data_unlimited", account.dataUnlimited);
                user.addProperty("data_limit_bytes", account.dataLimitBytes);
                send(exchange, 200, user.toString());
            } else if ("GET".equals(method) && "countries".equals(path)) {
                send(exchange, 200, countries.toString());
            } else if ("GET".equals(method) && "regions".equals(path)) {
                send(exchange, 200, regions.toString());
            } else if ("GET".equals(method) && path.startsWith("vpns")) {
                JsonObject region = findRegion(path, query);
                if (region == null) {
                    send(exchange, 404, "");
                    return;
                }
                send(exchange, 200, servers(region).toString());
            } else if ("GET".equals(method) && ("data".equals(path) || "user/data".equals(path))) {
                JsonObject device = new JsonObject();
                device.addProperty("device_id", "device-" + account.id);
                device.addProperty("up_bytes_used", account.upBytes);
                device.addProperty("down_bytes_used", account.downBytes);
                JsonArray devices = new JsonArray();
                devices.add(device);
                JsonObject data = new JsonObject();
                data.addProperty("account_id", String.valueOf(account.id));
                data.add("devices", devices);
                send(exchange, 200, data.toString());
            } else if ("POST".equals(method) && ("planchange".equals(path) || "user/plan".equals(path))) {
                // A request is recorded only: no plan is granted here.
                account.planChangeRequests++;
                send(exchange, 202, "");
            } else if ("POST".equals(method) && "upload/analytics".equals(path)) {
                JsonArray events = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonArray();
                synchronized (this) {
                    events.forEach(e -> analytics.add(e.getAsJsonObject()));
                }
                send(exchange, 200, "");
            } else {
                send(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "");
        }
    }

    private JsonObject findRegion(String path, String query) {
        String key = null;
        String value = null;
        if (query != null) {
            for (String part : query.split("&")) {
                String[] kv = part.split("=", 2);
                if (kv.length == 2 && (kv[0].equals("country_code") || kv[0].equals("region_id"))) {
                    key = kv[0];
                    value = kv[1];
                }
            }
        }
        for (int i = 0; i < regions.size(); i++) {
            JsonObject region = regions.get(i).getAsJsonObject();
            if ("vpns".equals(path)
                    || ("vpns/countries".equals(path) && "country_code".equals(key) && region.get("country_iso").getAsString().equalsIgnoreCase(value))
                    || ("vpns/regions".equals(path) && "region_id".equals(key) && region.get("id").getAsString().equals(value))) {
                return region;
            }
        }
        return null;
    }

    private JsonObject servers(JsonObject region) {
        JsonArray vpns = new JsonArray();
        for (boolean obfuscated : new boolean[] {false, true}) {
            JsonObject item = new JsonObject();
            item.addProperty("host", region.get("dns_prefix").getAsString() + (obfuscated ? "-obf" : "") + ".localhost");
            item.addProperty("port", 4500);
            item.addProperty("obfuscation", obfuscated);
            vpns.add(item);
        }
        JsonObject response = new JsonObject();
        response.addProperty("country_iso", region.get("country_iso").getAsString());
        response.addProperty("region_id", region.get("id").getAsInt());
        response.addProperty("region_name", region.get("region_name").getAsString());
        response.add("vpns", vpns);
        response.addProperty("ipsec", region.get("dns_prefix").getAsString() + ".localhost");
        return response;
    }

    private void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /**
     * Runs the server alone: java com.lanrinor.stub.VpnApiServer [port [address]], by default on
     * https://127.0.0.2/ (port 443 of an address of its own: the client pins its host name, which
     * carries no port). Its users are the lines "signInToken unlimited|limitBytes" of
     * target/servers/vpn/accounts.txt, its places and servers the lines "ISO regionId name lat lon"
     * of places.txt there; both are read on each request and made with the program's user and two
     * places when missing.
     */
    public static void main(String[] args) throws Exception {
        File folder = servers.RecordFiles.dir("vpn");
        File accounts = new File(folder, "accounts.txt");
        if (!accounts.exists()) {
            java.nio.file.Files.write(accounts.toPath(), "# signInToken unlimited|limitBytes\nlocal-vpn-user unlimited\n".getBytes(StandardCharsets.UTF_8));
        }
        File places = new File(folder, "places.txt");
        if (!places.exists()) {
            java.nio.file.Files.write(places.toPath(), "# ISO regionId name lat lon\nUS 1 US East 40.7 -74.0\nFR 2 Paris 48.9 2.35\n".getBytes(StandardCharsets.UTF_8));
        }
        VpnApiServer server = new VpnApiServer(args.length > 1 ? args[1] : "127.0.0.2", servers.RecordFiles.port(args, 443), folder);
        server.server.start();
        System.out.println("VPN API on " + server.url());
    }
}
