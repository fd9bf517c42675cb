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

    /** When run alone (main): the folder of answers (path + ".json") read on each request, and received.txt. */
    private java.io.File records;

    private AccountServer() throws IOException
    {
        this(0);
    }

    private AccountServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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
            java.io.File kept = records == null ? null : new java.io.File(records, path + ".json");
            if (kept != null)
            {
                servers.RecordFiles.append(new java.io.File(records, "received.txt"), exchange.getRequestMethod() + " " + path + " " + body.toString("UTF-8"));
            }
            byte[] answer = kept != null && kept.isFile() && kept.getCanonicalPath().startsWith(records.getCanonicalPath())
                    ? java.nio.file.Files.readAllBytes(kept.toPath())
                    : answers.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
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

    /**
     * Runs the server alone: java com.renratro.android.stub.AccountServer [port]; a request's
     * answer is the file target/servers/account/PATH.json, else {}; each request goes to received.txt there.
     */
    public static void main(String[] args) throws IOException
    {
        AccountServer server = new AccountServer(servers.RecordFiles.port(args, 18080));
        server.records = servers.RecordFiles.dir("account");
        System.out.println("account server on " + server.getUrl());
    }
}
