// Stand-in for the ad and tracker blocker's filter service: a local HTTP server that keeps its provisioned ids with their keys and accepts a preference only when its signature matches.
package com.zenrivio.vpn_sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FilterPreferenceServer {
    private final HttpServer server;
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Map<String, Integer> adBlocker = new ConcurrentHashMap<>();

    /** When run alone (main): lines "provisionId secretKey" read on each request. */
    private java.io.File provisions;

    private FilterPreferenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/preference", this::answer);
        server.start();
    }

    public static FilterPreferenceServer start() throws IOException {
        return new FilterPreferenceServer(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addProvision(String provisionId, String secretKey) {
        keys.put(provisionId, secretKey);
    }

    /** The ad-blocker setting last accepted for the provision id, null when none. */
    public Integer adBlocker(String provisionId) {
        return adBlocker.get(provisionId);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String id = exchange.getRequestHeaders().getFirst("X-Provision-Id");
        String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        int code = 401;
        for (String line : servers.RecordFiles.lines(provisions)) {
            String[] f = line.split("\\s+");
            if (f.length > 1) {
                keys.put(f[0], f[1]);
            }
        }
        try {
            String key = id == null ? null : keys.get(id);
            if ("POST".equals(exchange.getRequestMethod()) && key != null) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                if (Base64.getEncoder().encodeToString(mac.doFinal(body)).equals(signature)) {
                    adBlocker.put(id, new JSONObject(new String(body, StandardCharsets.UTF_8)).getInt("adblocker"));
                    code = 200;
                }
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * The filter service run alone: java com.zenrivio.vpn_sdk.stub.FilterPreferenceServer [port];
     * its provisions are the lines "provisionId secretKey" of target/servers/filter/provisions.txt.
     */
    public static void main(String[] args) throws Exception {
        FilterPreferenceServer server = new FilterPreferenceServer(servers.RecordFiles.port(args, 8089));
        server.provisions = new java.io.File(servers.RecordFiles.dir("filter"), "provisions.txt");
        System.out.println("filter preference server on " + server.url());
    }
}
