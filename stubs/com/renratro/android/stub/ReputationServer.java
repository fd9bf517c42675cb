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

    private ReputationServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/url", exchange -> {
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
}
