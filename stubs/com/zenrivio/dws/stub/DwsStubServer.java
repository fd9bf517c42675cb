// Stand-in for the identity, vault, OTP and breach servers of the DWS SDK: keeps the assets it is sent and answers breaches from the records it holds.
package com.zenrivio.dws.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DwsStubServer {
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    /** Breach records (BreachDetails fields plus "value", the asset value they were found for). */
    private final List<JsonObject> records = new ArrayList<>();
    /** Assets by owner (the bearer token) and public id. */
    private final Map<String, Map<String, JsonObject>> vaults = new HashMap<>();
    /** Open OTP transactions by transaction key. */
    private final Map<String, JsonObject> transactions = new HashMap<>();
    /** Remediation statuses by breach reference id, then remediation key. */
    private final Map<String, Map<String, Integer>> remediations = new HashMap<>();
    private final List<String> verifiedTokens = new ArrayList<>();

    public DwsStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int getPort() { return server.getAddress().getPort(); }

    /** Adds the breach records of a JSON array (BreachDetails fields plus "value"). */
    public synchronized void addRecords(Reader json) {
        for (JsonElement e : JsonParser.parseReader(json).getAsJsonArray()) records.add(e.getAsJsonObject());
    }

    /** The last code sent for a transaction (what the user would read in the mail or text). */
    public synchronized String sentCode(String transactionKey) {
        JsonObject t = transactions.get(transactionKey);
        return t == null ? null : t.get("code").getAsString();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        JsonObject body = null;
        if (!"GET".equals(method) && !"DELETE".equals(method)) {
            JsonElement e = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") && auth.length() > 7 ? auth.substring(7) : null;
        try {
            if (path.startsWith("/vault/v1/")) {
                if (token == null) { send(ex, 401, error("no token")); return; }
                vault(ex, method, path, token, body);
            } else if (path.startsWith("/OTP/v1/")) {
                otp(ex, path, body);
            } else if (path.startsWith("/breach/") || path.startsWith("/remediation/")) {
                breach(ex, path, body, token);
            } else {
                send(ex, 404, error("no such path"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(e.toString()));
        }
    }

    private void vault(HttpExchange ex, String method, String path, String owner, JsonObject body) throws IOException {
        Map<String, JsonObject> vault = vaults.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        String id = path.startsWith("/vault/v1/assets/") ? path.substring("/vault/v1/assets/".length()) : null;
        if (path.equals("/vault/v1/owner")) {
            JsonObject o = new JsonObject();
            o.addProperty("ownerPublicId", UUID.nameUUIDFromBytes(owner.getBytes(StandardCharsets.UTF_8)).toString());
            send(ex, 200, o);
        } else if (id == null && "POST".equals(method)) {
            JsonObject req = body;
            String value = req.get("value").getAsString();
            for (JsonObject a : vault.values()) {
                if (value.equalsIgnoreCase(a.get("value").getAsString())) { send(ex, 409, error("asset exists")); return; }
            }
            JsonObject asset = new JsonObject();
            String now = String.valueOf(System.currentTimeMillis());
            JsonObject meta = new JsonObject();
            meta.add("assetMeta", req.get("meta"));
            meta.addProperty("created", now);
            meta.addProperty("lastUpdated", now);
            asset.add("meta", meta);
            asset.add("name", req.get("name"));
            asset.add("value", req.get("value"));
            asset.add("key", req.get("key"));
            asset.addProperty("publicId", UUID.randomUUID().toString());
            vault.put(asset.get("publicId").getAsString(), asset);
            send(ex, 200, asset);
        } else if (id == null && "GET".equals(method)) {
            Map<String, String> q = query(ex);
            JsonArray list = new JsonArray();
            for (JsonObject a : vault.values()) {
                JsonObject m = a.getAsJsonObject("meta").getAsJsonObject("assetMeta");
                if (q.containsKey("type") && !q.get("type").equalsIgnoreCase(m.get("assetType").getAsString())) continue;
                if (q.containsKey("monitorState") && !q.get("monitorState").equalsIgnoreCase(m.get("monitorState").getAsString())) continue;
                list.add(a);
            }
            JsonObject o = new JsonObject();
            o.addProperty("vaultName", "default");
            o.add("assets", list);
            send(ex, 200, o);
        } else if (id != null && vault.get(id) == null) {
            send(ex, 404, error("no such asset"));
        } else if ("PATCH".equals(method)) {
            JsonObject req = body;
            JsonObject asset = vault.get(id);
            for (String f : new String[]{"value", "name", "key"}) if (req.has(f)) asset.add(f, req.get(f));
            JsonObject m = asset.getAsJsonObject("meta").getAsJsonObject("assetMeta");
            if (req.has("assetMeta")) for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("assetMeta").entrySet()) m.add(e.getKey(), e.getValue());
            asset.getAsJsonObject("meta").addProperty("lastUpdated", String.valueOf(System.currentTimeMillis()));
            send(ex, 200, asset);
        } else if ("DELETE".equals(method)) {
            send(ex, 200, vault.remove(id));
        } else {
            send(ex, 405, error("method"));
        }
    }

    private void otp(HttpExchange ex, String path, JsonObject req) throws IOException {
        if (path.equals("/OTP/v1/requestotp") || path.equals("/OTP/v1/resendotp")) {
            JsonObject t = path.endsWith("resendotp") ? transactions.get(str(req, "transactionKey")) : null;
            if (path.endsWith("resendotp") && t == null) { send(ex, 404, error("no such transaction")); return; }
            if (t == null) {
                t = new JsonObject();
                t.addProperty("key", UUID.randomUUID().toString());
                t.add("claim", req.get("claim"));
                t.addProperty("resendRemaining", 3);
                t.addProperty("attempts", 3);
                transactions.put(t.get("key").getAsString(), t);
            } else {
                int left = t.get("resendRemaining").getAsInt();
                if (left == 0) { send(ex, 429, error("no resend left")); return; }
                t.addProperty("resendRemaining", left - 1);
            }
            t.addProperty("code", String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
            System.out.println("DwsStubServer: code " + t.get("code").getAsString() + " sent to " + t.get("claim"));
            send(ex, 200, otpAnswer(t));
        } else if (path.equals("/OTP/v1/verifyotp")) {
            JsonObject secrets = req.getAsJsonObject("otpSecrets");
            JsonObject t = transactions.get(str(secrets, "transactionKey"));
            if (t == null) { send(ex, 404, error("no such transaction")); return; }
            int attempts = t.get("attempts").getAsInt();
            if (attempts <= 0 || !t.get("code").getAsString().equals(str(secrets, "otpCode"))) {
                t.addProperty("attempts", Math.max(0, attempts - 1));
                send(ex, 401, otpAnswer(t));
                return;
            }
            transactions.remove(t.get("key").getAsString());
            String accessToken = UUID.randomUUID().toString();
            verifiedTokens.add(accessToken);
            JsonObject o = new JsonObject();
            o.addProperty("accessToken", accessToken);
            o.addProperty("accessTokenTtl", 3600);
            o.addProperty("expiresIn", 3600);
            send(ex, 200, o);
        } else {
            send(ex, 404, error("no such path"));
        }
    }

    private JsonObject otpAnswer(JsonObject t) {
        JsonObject o = new JsonObject();
        o.addProperty("transactionKey", t.get("key").getAsString());
        JsonObject expiry = new JsonObject();
        expiry.addProperty("expiryInMinutes", 10);
        expiry.addProperty("regenAfterSeconds", 30);
        o.add("otpExpiry", expiry);
        JsonObject resend = new JsonObject();
        resend.addProperty("verifyAttemptsRemaining", t.get("attempts").getAsInt());
        resend.addProperty("resendRemaining", t.get("resendRemaining").getAsInt());
        resend.addProperty("resendAfterSeconds", 30);
        o.add("otpResendProperty", resend);
        return o;
    }

    private void breach(HttpExchange ex, String path, JsonObject req, String token) throws IOException {
        boolean verified = token != null && verifiedTokens.contains(token);
        switch (path) {
            case "/breach/v2/BreachCount":
                if (token == null) { send(ex, 401, error("no token")); return; }
            case "/breach/v1/BreachCount": {
                JsonObject o = new JsonObject();
                o.addProperty("totalBreaches", recordsFor(str(req, "value")).size());
                o.addProperty("message", "OK");
                send(ex, 200, o);
                return;
            }
            case "/breach/v1/BreachDetails":
                if (req.has("value")) { // the private history of one claim
                    if (!verified) { send(ex, 401, error("not verified")); return; }
                    JsonObject o = new JsonObject();
                    o.add("breachDetails", gson.toJsonTree(recordsFor(str(req, "value"))));
                    send(ex, 200, o);
                } else {
                    send(ex, 200, details(str(req, "breachRefId"), false));
                }
                return;
            case "/breach/v1/BreachInfo":
                if (!verified) { send(ex, 401, error("not verified")); return; }
                send(ex, 200, details(str(req, "breachRefId"), true));
                return;
            case "/breach/v1/BreachHistory": {
                JsonArray infos = new JsonArray();
                JsonArray rems = new JsonArray();
                for (Map<String, JsonObject> vault : vaults.values()) {
                    for (JsonObject asset : vault.values()) {
                        for (JsonObject r : recordsFor(asset.get("value").getAsString())) {
                            JsonObject info = r.deepCopy();
                            info.remove("password");
                            info.addProperty("assetPublicId", asset.get("publicId").getAsString());
                            infos.add(info);
                            JsonElement rem = remediation(str(r, "breachRefId"));
                            if (rem != null) rems.add(rem);
                        }
                    }
                }
                JsonObject o = new JsonObject();
                o.add("breachInfo", infos);
                o.add("remediationInfo", rems);
                send(ex, 200, o);
                return;
            }
            case "/remediation/v1/remediate":
            case "/remediation/v2/remediate": {
                String ref = str(req, "breachRefId");
                if (details(ref, false).getAsJsonArray("breachDetails").size() == 0) { send(ex, 404, error("no such breach")); return; }
                remediations.computeIfAbsent(ref, k -> new LinkedHashMap<>())
                        .put(str(req, "remediationKey"), req.get("remediationStatus").getAsInt());
                JsonObject o = new JsonObject();
                o.addProperty("message", "OK");
                send(ex, 200, o);
                return;
            }
            default:
                send(ex, 404, error("no such path"));
        }
    }

    private List<JsonObject> recordsFor(String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : records) if (value != null && value.equalsIgnoreCase(str(r, "value"))) list.add(r);
        return list;
    }

    private JsonObject details(String breachRefId, boolean sensitive) {
        JsonArray list = new JsonArray();
        JsonArray rems = new JsonArray();
        for (JsonObject r : records) {
            if (!r.has("breachRefId") || !r.get("breachRefId").getAsString().equals(breachRefId)) continue;
            JsonObject d = r.deepCopy();
            if (!sensitive) d.remove("password");
            list.add(d);
        }
        JsonElement rem = remediation(breachRefId);
        if (rem != null) rems.add(rem);
        JsonObject o = new JsonObject();
        o.add("breachDetails", list);
        o.add("remediationInfo", rems);
        return o;
    }

    private JsonElement remediation(String breachRefId) {
        Map<String, Integer> statuses = remediations.get(breachRefId);
        if (statuses == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("breachRefId", breachRefId);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : statuses.entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("key", e.getKey());
            s.addProperty("status", e.getValue());
            list.add(s);
        }
        o.add("remediationStatusList", list);
        return o;
    }

    private static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), p.substring(i + 1));
        }
        return q;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Usage: DwsStubServer [port [records.json]] */
    public static void main(String[] args) throws IOException {
        DwsStubServer s = new DwsStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        if (args.length > 1) {
            try (Reader r = Files.newBufferedReader(Paths.get(args[1]))) { s.addRecords(r); }
        }
        s.start();
        System.out.println("DwsStubServer listening on localhost:" + s.getPort());
    }
}
