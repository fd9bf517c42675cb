// Stand-in for the account and command server (API gateway) and the support data API: a local HTTP server that records what the program sends and answers from what a test gives it; it grants no subscription.
package com.renratro.android.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class AccountServer implements AutoCloseable
{
    /** One request the program sent. */
    public static final class Request
    {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body)
        {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<Request>();
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();

    private AccountServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody())
            {
                byte[] chunk = new byte[1024];
                for (int n; (n = in.read(chunk)) > 0; )
                {
                    body.write(chunk, 0, n);
                }
            }
            String path = exchange.getRequestURI().getPath();
            requests.add(new Request(exchange.getRequestMethod(), path, body.toString("UTF-8")));
            byte[] answer = answers.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
            exchange.close();
        });
        server.start();
    }

    public static AccountServer start() throws IOException
    {
        return new AccountServer();
    }

    /** The JSON that the server answers on the path. */
    public void answer(String path, String json)
    {
        answers.put(path, json);
    }

    public List<Request> getRequests()
    {
        return requests;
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
