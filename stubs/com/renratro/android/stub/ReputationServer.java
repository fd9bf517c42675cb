// Stand-in for the URL reputation (safe browsing) server: a local HTTP server that answers each URL's verdict from the records it holds.
package com.renratro.android.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReputationServer implements AutoCloseable
{
    private final HttpServer server;
    private final Map<String, String> verdicts = new ConcurrentHashMap<String, String>();

    /** When run alone (main): lines "url verdict" read on each request. */
    private java.io.File sites;

    private ReputationServer() throws IOException
    {
        this(0, "");
    }

    private ReputationServer(int port, String base) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(base + "/v1/url", exchange -> {
            for (String line : servers.RecordFiles.lines(sites))
            {
                String[] f = line.split("\\s+");
                if (f.length > 1)
                {
                    verdicts.put(f[0], f[1]);
                }
            }
            String query = exchange.getRequestURI().getRawQuery();
            String url = query == null ? "" : URLDecoder.decode(query.replaceFirst("^url=", ""), "UTF-8");
            boolean signed = exchange.getRequestHeaders().getFirst("X-Api-Key") != null
                    && exchange.getRequestHeaders().getFirst("X-Api-Secret") != null;
            byte[] body = ("{\"threat\":\"" + verdicts.getOrDefault(url, "none") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(signed ? 200 : 401, signed ? body.length : -1);
            if (signed)
            {
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public static ReputationServer start() throws IOException
    {
        return new ReputationServer();
    }

    /** Records the verdict ("malware", "phishing") that the server gives for the URL. */
    public void put(String url, String threat)
    {
        verdicts.put(url, threat);
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    /**
     * Runs the server alone: java com.renratro.android.stub.ReputationServer [port], at the legacy
     * program's catalog address (app_catalog_url, http://localhost:18082/catalog): the URL verdicts
     * are the lines "url verdict" of target/servers/catalog/sites.txt, and the app ratings posted
     * to the catalog come from the cloud reputation records of apps.txt there.
     */
    public static void main(String[] args) throws IOException
    {
        java.io.File folder = servers.RecordFiles.dir("catalog");
        ReputationServer server = new ReputationServer(servers.RecordFiles.port(args, 18082), "/catalog");
        server.sites = new java.io.File(folder, "sites.txt");
        servers.ReputationRecords apps = new servers.ReputationRecords(new java.io.File(folder, "apps.txt"));
        server.server.createContext("/catalog", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = apps.answer(exchange.getRequestURI().getPath(), new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
            exchange.close();
        });
        System.out.println("catalog (URL reputation and app ratings) server on " + server.getUrl() + "/catalog");
    }
}
