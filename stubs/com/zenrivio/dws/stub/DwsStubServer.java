// Stand-in for the identity, token, vault, OTP, breach, settings store and partner enrolment servers (identity API and DWS SDK): keeps the assets it is sent and answers breaches from the records it holds.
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
    /** When run alone (main): more breach records, one JSON object a line, read on each request. */
    private java.io.File breachFile;
    /** Assets by owner (the client a token was issued to, else the token itself) and id. */
    private final Map<String, Map<String, JsonObject>> vaults = new HashMap<>();
    /** Open OTP transactions by transaction key. */
    private final Map<String, JsonObject> transactions = new HashMap<>();
    /** The day each breach of an item (breach reference id/asset id) was last given a status. */
    private final Map<String, String> addressedDates = new HashMap<>();
    /** Remediation statuses by breach reference id, then remediation key. */
    private final Map<String, Map<String, Integer>> remediations = new HashMap<>();
    private final List<String> verifiedTokens = new ArrayList<>();
    /** Owners (client ids) of the tokens that /auth/token issued. */
    private final Map<String, String> owners = new HashMap<>();

    public DwsStubServer(int port) throws IOException {
        server = bind(port);
        server.createContext("/", this::handle);
    }

    /** Waits up to 20 s for the port, which another run on this machine may still hold. */
    private static HttpServer bind(int port) throws IOException {
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (java.net.BindException e) {
                if (i >= 80) throw e;
                try { Thread.sleep(250); } catch (InterruptedException ie) { throw e; }
            }
        }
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
                vault(ex, method, path, owner(token), body);
            } else if (path.equals("/auth/token")) {
                String client = str(body, "clientId");
                if (client == null || client.isEmpty()) { send(ex, 401, error("no client")); return; }
                String issued = UUID.randomUUID().toString();
                owners.put(issued, client);
                JsonObject o = new JsonObject();
                o.addProperty("accessToken", issued);
                o.addProperty("tokenType", "Bearer");
                o.addProperty("expiresIn", 3600);
                send(ex, 200, o);
            } else if (path.equals("/settings/v1/preferences")) {
                if (token == null || !owners.containsKey(token)) { send(ex, 401, error("no token")); return; }
                String who = owner(token);
                if ("PUT".equals(method)) userSettings.put(who, body);
                JsonObject stored = userSettings.get(who);
                if (stored == null) {
                    stored = new JsonObject();
                    stored.add("settingList", new JsonArray());
                }
                send(ex, 200, stored);
            } else if (path.startsWith("/PartnerService/")) {
                if (token == null || !owners.containsKey(token)) { send(ex, 401, error("no token")); return; }
                partner(ex, path, owner(token), body);
            } else if (path.startsWith("/identity/")) {
                if (token == null || !owners.containsKey(token)) { send(ex, 401, error("no token")); return; }
                identity(ex, method, path, owner(token), body);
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

    /** Vault calls of the DWS SDK: assets kept in the identity API's form, answered in the vault's. */
    private void vault(HttpExchange ex, String method, String path, String owner, JsonObject req) throws IOException {
        Map<String, JsonObject> vault = vaults.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        String id = path.startsWith("/vault/v1/assets/") ? path.substring("/vault/v1/assets/".length()) : null;
        if (path.equals("/vault/v1/owner")) {
            JsonObject o = new JsonObject();
            o.addProperty("ownerPublicId", UUID.nameUUIDFromBytes(owner.getBytes(StandardCharsets.UTF_8)).toString());
            send(ex, 200, o);
        } else if (id == null && "POST".equals(method)) {
            JsonObject meta = req.getAsJsonObject("meta");
            JsonObject asset = add(ex, vault, meta.get("assetType").getAsString().toLowerCase(Locale.ROOT),
                    str(req, "value"), str(req, "name"), null);
            if (asset == null) return;
            setMonitored(asset, !"DISABLED".equals(str(meta, "monitorState")));
            if (meta.has("ownerValidated")) asset.getAsJsonObject("status").add("verified", meta.get("ownerValidated"));
            send(ex, 200, toVault(asset));
        } else if (id == null && "GET".equals(method)) {
            Map<String, String> q = query(ex);
            JsonArray list = new JsonArray();
            for (JsonObject a : vault.values()) {
                if (q.containsKey("type") && !q.get("type").equalsIgnoreCase(str(a, "assetType"))) continue;
                if (q.containsKey("monitorState") && !q.get("monitorState").equalsIgnoreCase(
                        str(a.getAsJsonObject("status"), "value"))) continue;
                list.add(toVault(a));
            }
            JsonObject o = new JsonObject();
            o.addProperty("vaultName", "default");
            o.add("assets", list);
            send(ex, 200, o);
        } else if (id != null && vault.get(id) == null) {
            send(ex, 404, error("no such asset"));
        } else if ("PATCH".equals(method)) {
            JsonObject asset = vault.get(id);
            if (req.has("value")) setValue(asset, str(req, "value"));
            for (String f : new String[]{"name", "key"}) if (req.has(f)) asset.add(f, req.get(f));
            JsonObject meta = req.getAsJsonObject("assetMeta");
            if (meta != null && meta.has("monitorState")) setMonitored(asset, !"DISABLED".equals(str(meta, "monitorState")));
            if (meta != null && meta.has("ownerValidated")) asset.getAsJsonObject("status").add("verified", meta.get("ownerValidated"));
            asset.addProperty("lastUpdated", String.valueOf(System.currentTimeMillis()));
            send(ex, 200, toVault(asset));
        } else if ("DELETE".equals(method)) {
            send(ex, 200, toVault(vault.remove(id)));
        } else {
            send(ex, 405, error("method"));
        }
    }

    /** Calls of the identity API: assets, limits, breaches, one-time scan, remediation. */
    private void identity(HttpExchange ex, String method, String path, String owner, JsonObject req) throws IOException {
        Map<String, JsonObject> vault = vaults.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        Map<String, String> q = query(ex);
        if (path.equals("/identity/v1/assets") && "GET".equals(method)) {
            JsonArray list = new JsonArray();
            for (JsonObject a : vault.values()) {
                String type = q.get("type");
                String monitored = q.get("monitored");
                if (type != null && !type.isEmpty() && !type.equals("all") && !type.equalsIgnoreCase(str(a, "assetType"))) continue;
                if (monitored != null && !monitored.isEmpty() && !monitored.equals(String.valueOf(
                        a.getAsJsonObject("status").get("monitored").getAsBoolean()))) continue;
                list.add(a);
            }
            JsonObject o = new JsonObject();
            o.add("assets", list);
            send(ex, 200, o);
        } else if (path.equals("/identity/v1/assets/limits")) {
            JsonArray limits = new JsonArray();
            for (Map.Entry<String, Integer> e : LIMITS.entrySet()) {
                int count = 0;
                for (JsonObject a : vault.values()) if (e.getKey().equals(str(a, "assetType"))) count++;
                JsonObject l = new JsonObject();
                l.addProperty("isEnabled", true);
                l.addProperty("assetType", e.getKey());
                l.addProperty("maxLimit", e.getValue());
                l.addProperty("currentCount", count);
                limits.add(l);
            }
            JsonObject o = new JsonObject();
            o.add("limits", limits);
            send(ex, 200, o);
        } else if (path.equals("/identity/v2/assets") && "POST".equals(method)) {
            String type = str(req, "assetType");
            if ("phone".equals(type) || "email".equals(type)) { // the owner proves it with the code sent to it
                String key = str(req, "transactionKey");
                if (key == null) {
                    JsonObject claim = new JsonObject();
                    claim.addProperty("phone".equals(type) ? "phoneNumber" : "email", str(req, "value"));
                    send(ex, 200, otpAnswer(newTransaction(claim)));
                    return;
                }
                JsonObject t = transactions.get(key);
                if (t == null || !t.get("code").getAsString().equals(str(req, "otpCode"))) {
                    if (t != null) t.addProperty("attempts", Math.max(0, t.get("attempts").getAsInt() - 1));
                    send(ex, 401, error("wrong code"));
                    return;
                }
                transactions.remove(key);
            }
            JsonObject asset = add(ex, vault, type, str(req, "value"), str(req, "name"), str(req, "countryCode"));
            if (asset != null && req.has("transactionKey")) asset.getAsJsonObject("status").addProperty("verified", true);
            if (asset != null) send(ex, 200, asset);
        } else if (path.equals("/identity/v2/assets") && "PATCH".equals(method)) {
            updateAsset(ex, vault.get(str(req, "id")), req);
        } else if (path.startsWith("/identity/v1/assets/") && "PATCH".equals(method)) {
            updateAsset(ex, vault.get(path.substring("/identity/v1/assets/".length())), req);
        } else if (path.startsWith("/identity/v2/assets/") && "DELETE".equals(method)) {
            JsonObject removed = vault.remove(path.substring("/identity/v2/assets/".length()));
            if (removed == null) send(ex, 404, error("no such asset")); else send(ex, 200, removed);
        } else if (path.equals("/identity/v1/breaches")) {
            JsonArray list = new JsonArray();
            for (JsonObject a : vault.values()) {
                for (JsonObject r : recordsFor(str(a, "value"))) {
                    JsonObject b = new JsonObject();
                    b.addProperty("refId", str(r, "breachRefId"));
                    b.addProperty("breachKey", str(r, "breachRefId"));
                    b.add("assetKey", a.get("key"));
                    b.addProperty("assetPublicId", str(a, "id"));
                    b.addProperty("assetType", str(a, "assetType"));
                    b.addProperty("assetValue", str(a, "value"));
                    b.addProperty("title", str(r, "title"));
                    b.addProperty("siteUrl", str(r, "site"));
                    b.addProperty("description", str(r, "breachDescription"));
                    b.addProperty("breachDate", str(r, "breachDate"));
                    Integer status = status(str(r, "breachRefId"), str(a, "id"));
                    b.addProperty("status", status == null ? 0 : status);
                    b.addProperty("addressedDate", addressedDates.get(str(r, "breachRefId") + "/" + str(a, "id")));
                    list.add(b);
                }
            }
            JsonObject o = new JsonObject();
            o.add("breaches", list);
            send(ex, 200, o);
        } else if (path.equals("/identity/v1/breaches/detail")) {
            send(ex, 200, breachDetail(vault, q.get("breach_ref_id"), find(vault, q.get("asset_public_id")), false));
        } else if (path.equals("/identity/v1/breaches/detail/private")) {
            String otpToken = str(req, "otpAccessToken");
            if (otpToken == null) { // asks for the code first
                JsonObject asset = find(vault, str(req, "assetPublicId"));
                if (asset == null) { send(ex, 404, error("no such asset")); return; }
                JsonObject claim = new JsonObject();
                claim.addProperty("email", str(asset, "value"));
                send(ex, 200, otpAnswer(newTransaction(claim)));
            } else if (!verifiedTokens.contains(otpToken)) {
                send(ex, 401, error("not verified"));
            } else {
                send(ex, 200, breachDetail(vault, str(req, "breachRefId"), find(vault, str(req, "assetPublicId")), true));
            }
        } else if (path.equals("/identity/v1/one-time-scan")) {
            JsonObject o = new JsonObject();
            o.addProperty("totalBreaches", recordsFor(str(req, "value")).size());
            send(ex, 200, o);
        } else if (path.equals("/identity/v1/breaches/status")) {
            JsonObject asset = find(vault, str(req, "assetPublicId"));
            String ref = str(req, "breachRefId");
            boolean found = false;
            if (asset != null) for (JsonObject r : recordsFor(str(asset, "value"))) found |= ref.equals(str(r, "breachRefId"));
            if (!found) { send(ex, 404, error("no such breach")); return; }
            remediations.computeIfAbsent(ref, k -> new LinkedHashMap<>()).put(str(asset, "id"), req.get("status").getAsInt());
            addressedDates.put(ref + "/" + str(asset, "id"), java.time.LocalDate.now().toString());
            send(ex, 200, new JsonObject());
        } else {
            send(ex, 404, error("no such path"));
        }
    }

    /** The settings store: each owner's settings as they were last put. */
    private final Map<String, JsonObject> userSettings = new HashMap<>();

    /** Enrolments of the partner service: the email each owner enrolled and its monitoring status. */
    private final Map<String, JsonObject> enrolments = new HashMap<>();

    private void partner(HttpExchange ex, String path, String owner, JsonObject req) throws IOException {
        JsonObject o = new JsonObject();
        String email = str(req, "email");
        boolean valid = email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        if (path.endsWith("/v2/DWEnrollment")) {
            if (!valid) {
                o.addProperty("code", 1002);
                o.addProperty("message", "invalid email");
            } else {
                JsonObject e = enrolments.computeIfAbsent(owner, k -> new JsonObject());
                // the enrolled e-mail is an asset of the owner's vault, its id the enrolment's publicId
                Map<String, JsonObject> vault = vaults.computeIfAbsent(owner, k -> new LinkedHashMap<>());
                JsonObject asset = vault.containsKey(str(e, "publicId")) ? vault.get(str(e, "publicId")) : find(vault, email);
                if (asset == null && (asset = add(ex, vault, "email", email, null, null)) == null) return;
                e.addProperty("publicId", str(asset, "id"));
                e.addProperty("value", email);
                e.addProperty("status", str(req, "status"));
                o.addProperty("code", 1000);
                o.addProperty("message", "OK");
                o.add("data", e);
            }
        } else if (path.endsWith("/v2/IDTPEnrollment")) {
            JsonObject e = enrolments.get(owner);
            if (e == null) {
                o.addProperty("statusCode", 1003);
                o.addProperty("message", "not enrolled");
            } else {
                o.addProperty("statusCode", 1000);
                o.addProperty("message", "OK");
                o.addProperty("activationUrl", "http://localhost:" + getPort() + "/csid/activate/" + str(e, "publicId"));
            }
        } else {
            send(ex, 404, error("no such path"));
            return;
        }
        send(ex, 200, o);
    }

    /** Limits of the identity API: how many items of each type one user may monitor. */
    private static final Map<String, Integer> LIMITS = new LinkedHashMap<>();
    static {
        LIMITS.put("email", 5);
        LIMITS.put("phone", 3);
        for (String t : new String[]{"ssn", "dob", "passport", "driver_license", "health_id"}) LIMITS.put(t, 1);
        LIMITS.put("credit_card", 3);
        LIMITS.put("bank_account", 3);
    }

    private JsonObject add(HttpExchange ex, Map<String, JsonObject> vault, String type, String value, String name,
            String countryCode) throws IOException {
        if (type == null || value == null || !LIMITS.containsKey(type)) { send(ex, 400, error("bad asset")); return null; }
        int count = 0;
        for (JsonObject a : vault.values()) {
            if (!type.equals(str(a, "assetType"))) continue;
            count++;
            if (value.equalsIgnoreCase(str(a, "value"))) { send(ex, 409, error("asset exists")); return null; }
        }
        if (count >= LIMITS.get(type)) { send(ex, 422, error("asset limit reached")); return null; }
        JsonObject asset = new JsonObject();
        asset.addProperty("id", UUID.randomUUID().toString());
        asset.addProperty("assetType", type);
        asset.add("details", new JsonObject());
        setValue(asset, value);
        asset.addProperty("name", name);
        if (countryCode != null || type.equals("phone")) { // a number without one is of the home region (+1)
            JsonObject phone = new JsonObject();
            phone.addProperty("countryCode", countryCode != null ? countryCode : "1");
            phone.addProperty("number", value);
            asset.add("phone", phone);
        }
        asset.add("status", new JsonObject());
        setMonitored(asset, true);
        asset.addProperty("created", String.valueOf(System.currentTimeMillis()));
        asset.addProperty("lastUpdated", String.valueOf(System.currentTimeMillis()));
        vault.put(str(asset, "id"), asset);
        return asset;
    }

    private void updateAsset(HttpExchange ex, JsonObject asset, JsonObject req) throws IOException {
        if (asset == null) { send(ex, 404, error("no such asset")); return; }
        if (req.has("value") && !req.get("value").isJsonNull()) setValue(asset, str(req, "value"));
        if (req.has("monitored") && !req.get("monitored").isJsonNull()) setMonitored(asset, req.get("monitored").getAsBoolean());
        asset.addProperty("lastUpdated", String.valueOf(System.currentTimeMillis()));
        send(ex, 200, asset);
    }

    private static void setMonitored(JsonObject asset, boolean monitored) {
        JsonObject status = asset.getAsJsonObject("status");
        status.addProperty("monitored", monitored);
        status.addProperty("value", monitored ? "enabled" : "disabled");
    }

    /** Sets an asset's value and its key, which breaches are reported under: the e-mail itself, a masked form for the other types. */
    private static void setValue(JsonObject asset, String value) {
        asset.addProperty("value", value);
        asset.getAsJsonObject("details").addProperty("value", value);
        asset.addProperty("key", "email".equals(str(asset, "assetType")) ? value : mask(value));
    }

    private static String mask(String value) {
        return value.length() <= 4 ? value : "****" + value.substring(value.length() - 4);
    }

    private static JsonObject toVault(JsonObject asset) {
        JsonObject meta = new JsonObject();
        meta.addProperty("assetType", str(asset, "assetType").toUpperCase(Locale.ROOT));
        meta.addProperty("monitorState", asset.getAsJsonObject("status").get("monitored").getAsBoolean() ? "ENABLED" : "DISABLED");
        if (asset.getAsJsonObject("status").has("verified")) meta.add("ownerValidated", asset.getAsJsonObject("status").get("verified"));
        JsonObject metaResponse = new JsonObject();
        metaResponse.add("assetMeta", meta);
        metaResponse.add("created", asset.get("created"));
        metaResponse.add("lastUpdated", asset.get("lastUpdated"));
        JsonObject o = new JsonObject();
        o.add("meta", metaResponse);
        o.add("name", asset.get("name"));
        o.add("value", asset.get("value"));
        o.add("publicId", asset.get("id"));
        o.add("key", asset.get("key"));
        return o;
    }

    /** An asset by its id or by its key (the masked value breaches are reported under). */
    private static JsonObject find(Map<String, JsonObject> vault, String idOrKey) {
        if (idOrKey == null) return null;
        JsonObject asset = vault.get(idOrKey);
        if (asset == null) for (JsonObject a : vault.values()) if (idOrKey.equals(str(a, "key"))) asset = a;
        return asset;
    }

    private JsonObject breachDetail(Map<String, JsonObject> vault, String breachRefId, JsonObject asset, boolean sensitive) {
        JsonArray list = new JsonArray();
        if (asset != null) {
            String assetPublicId = str(asset, "id");
            for (JsonObject r : recordsFor(str(asset, "value"))) {
                if (!str(r, "breachRefId").equals(breachRefId)) continue;
                JsonObject b = new JsonObject();
                b.addProperty("id", breachRefId);
                b.addProperty("siteName", str(r, "site"));
                b.addProperty("maskedValue", str(asset, "key"));
                Integer status = status(breachRefId, assetPublicId);
                b.addProperty("status", status == null ? 0 : status);
                b.addProperty("description", str(r, "breachDescription"));
                JsonObject flags = new JsonObject();
                flags.addProperty("hasPhoneNumber", r.has("phoneNumberAvailable") && r.get("phoneNumberAvailable").getAsBoolean());
                flags.addProperty("hasPassword", r.has("password"));
                b.add("flags", flags);
                if (sensitive) b.add("password", r.get("password"));
                list.add(b);
            }
        }
        JsonObject o = new JsonObject();
        o.add("breaches", list);
        return o;
    }

    private Integer status(String breachRefId, String assetPublicId) {
        Map<String, Integer> statuses = remediations.get(breachRefId);
        return statuses == null ? null : statuses.get(assetPublicId);
    }

    private String owner(String token) {
        String client = owners.get(token);
        return client != null ? client : token;
    }

    private void otp(HttpExchange ex, String path, JsonObject req) throws IOException {
        if (path.equals("/OTP/v1/requestotp") || path.equals("/OTP/v1/resendotp")) {
            JsonObject t = path.endsWith("resendotp") ? transactions.get(str(req, "transactionKey")) : null;
            if (path.endsWith("resendotp") && t == null) { send(ex, 404, error("no such transaction")); return; }
            if (t == null) {
                t = newTransaction(req.getAsJsonObject("claim"));
            } else {
                int left = t.get("resendRemaining").getAsInt();
                if (left == 0) { send(ex, 429, error("no resend left")); return; }
                t.addProperty("resendRemaining", left - 1);
                sendCode(t);
            }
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

    private JsonObject newTransaction(JsonObject claim) {
        JsonObject t = new JsonObject();
        t.addProperty("key", UUID.randomUUID().toString());
        t.add("claim", claim);
        t.addProperty("resendRemaining", 3);
        t.addProperty("attempts", 3);
        transactions.put(t.get("key").getAsString(), t);
        sendCode(t);
        return t;
    }

    /** Makes a new code (the first line of identity/code.txt when there is one); a real server would mail or text it, this one prints it. */
    private void sendCode(JsonObject t) {
        List<String> given = servers.RecordFiles.lines(new java.io.File(servers.RecordFiles.dir("identity"), "code.txt"));
        t.addProperty("code", given.isEmpty() ? String.format(Locale.ROOT, "%06d", random.nextInt(1000000)) : given.get(0));
        System.out.println("DwsStubServer: code " + t.get("code").getAsString() + " sent to " + t.get("claim"));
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
                            info.addProperty("assetPublicId", asset.get("id").getAsString());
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
        for (JsonObject r : records()) if (value != null && value.equalsIgnoreCase(str(r, "value"))) list.add(r);
        return list;
    }

    /** The breach records added and those of the records file as it is now. */
    private List<JsonObject> records() {
        List<JsonObject> all = new ArrayList<>(records);
        for (String line : servers.RecordFiles.lines(breachFile)) all.add(JsonParser.parseString(line).getAsJsonObject());
        return all;
    }

    private JsonObject details(String breachRefId, boolean sensitive) {
        JsonArray list = new JsonArray();
        JsonArray rems = new JsonArray();
        for (JsonObject r : records()) {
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

    /** Usage: DwsStubServer [port]; the breach records are the lines of target/servers/identity/breaches.txt. */
    public static void main(String[] args) throws IOException {
        DwsStubServer s = new DwsStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        s.breachFile = new java.io.File(servers.RecordFiles.dir("identity"), "breaches.txt");
        s.start();
        System.out.println("DwsStubServer listening on localhost:" + s.getPort());
    }
}
