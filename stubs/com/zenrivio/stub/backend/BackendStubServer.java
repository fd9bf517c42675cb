// Stand-in for the registration, licence and carrier subscription backend: a local HTTP server that keeps what it is sent and answers from it; it refuses every licence.
package com.zenrivio.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paths are matched by their last segment, so any base URL that the app's settings hold works:
 * register (an account by email; a second time answers ALREADY_REGISTERED), activate (a licence:
 * always refused), eligibility (by MDN: eligible once that MDN registered), subscription (create:
 * kept by MDN), subscriptiontype (the kept one: its type, sub type and package id), gracetracker and
 * CheckForPreEulaNotification (kept). Every request body is kept in order.
 */
public class BackendStubServer {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ALREADY_REGISTERED = 1;
    public static final int CODE_INVALID_DATA = 16;
    public static final int CODE_LICENCE_REFUSED = 9;
    public static final int CODE_ELIGIBLE = 245;

    private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> subscriptions = new HashMap<String, JSONObject>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final org.json.JSONArray offeredItems = new org.json.JSONArray();
    private HttpServer server;

    /** Starts on localhost; port 0 takes a free one. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        HttpServer running;
        // Not stopped under the lock: a request still being answered needs it to finish.
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /** A catalog item (its JSON fields) that eligible numbers are offered from now on. */
    public synchronized void offerItem(JSONObject item) {
        offeredItems.put(item);
    }

    /** The bodies received, as "path body". */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    /** Answers one request (the command server's stand-in hands it those below its address). */
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        requests.add(path + " " + body);
        JSONObject answer;
        try {
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            answer = answer(path.substring(path.lastIndexOf('/') + 1), in);
        } catch (JSONException e) {
            answer = code(CODE_INVALID_DATA, "invalid request");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject answer(String what, JSONObject in) throws JSONException {
        switch (what) {
            case "register": {
                String email = in.optString("email", "");
                if (email.isEmpty()) {
                    return code(CODE_INVALID_DATA, "email missing");
                }
                if (accounts.containsKey(email)) {
                    return code(CODE_ALREADY_REGISTERED, "already registered");
                }
                accounts.put(email, in);
                return code(CODE_SUCCESS, "registered");
            }
            case "gracetracker":
            case "CheckForPreEulaNotification":
            case "upsellstatus":
                return code(CODE_SUCCESS, "kept");
            case "activate":
                return code(CODE_LICENCE_REFUSED, "licence refused");
            case "eligibility": {
                String mdn = in.optString("mdn", "");
                boolean known = false;
                for (JSONObject account : accounts.values()) {
                    known |= mdn.equals(account.optString("msisdn"));
                }
                JSONObject out = new JSONObject();
                out.put("responseCode", known ? CODE_ELIGIBLE : CODE_INVALID_DATA);
                out.put("transactionSuccessful", known);
                out.put("items", known ? new org.json.JSONArray(offeredItems.toString()) : new org.json.JSONArray());
                return out;
            }
            case "subscription": {
                String mdn = in.optString("mdn", "");
                subscriptions.put(mdn, in);
                JSONObject out = code(CODE_SUCCESS, "subscription created");
                out.put("success", true);
                return out;
            }
            case "subscriptiontype": {
                JSONObject kept = subscriptions.get(in.optString("mdn", ""));
                JSONObject out = code(kept == null ? CODE_INVALID_DATA : CODE_SUCCESS, kept == null ? "none" : "found");
                out.put("subscriptionType", kept == null ? "" : kept.optString("type", ""));
                out.put("subType", kept == null ? 0 : kept.optInt("subType", 0));
                out.put("packageId", kept == null ? 0 : kept.optInt("packageId", 0));
                return out;
            }
            default:
                return code(CODE_INVALID_DATA, "unknown request " + what);
        }
    }

    private static JSONObject code(int code, String desc) {
        try {
            return new JSONObject().put("code", code).put("desc", desc);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Runs the server alone: java ... BackendStubServer [port]. (tools/servers runs it inside the
     * command server's stand-in, at the SERVER_LOGIN_URL address the two share.)
     */
    public static void main(String[] args) throws IOException {
        int port = new BackendStubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8084);
        System.out.println("backend stand-in on http://127.0.0.1:" + port);
    }
}
