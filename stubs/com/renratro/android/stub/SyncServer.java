// Stand-in for the backup's sync server (REST and AsyncML): a local HTTP server that keeps the contacts and files it is sent, by path, and answers a GET of a path with what it keeps there.
package com.renratro.android.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SyncServer implements AutoCloseable
{
    private final HttpServer server;
    /** What each path was sent, in order (a contacts post's JSON, a file's bytes, a report, an ack). */
    private final Map<String, List<byte[]>> kept = new ConcurrentHashMap<String, List<byte[]>>();

    private SyncServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            byte[] answer;
            if ("POST".equals(exchange.getRequestMethod()))
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody())
                {
                    byte[] chunk = new byte[4096];
                    for (int n; (n = in.read(chunk)) > 0; )
                    {
                        body.write(chunk, 0, n);
                    }
                }
                kept.computeIfAbsent(path, p -> new ArrayList<byte[]>()).add(body.toByteArray());
                answer = "{}".getBytes(StandardCharsets.UTF_8);
            }
            else
            {
                StringBuilder all = new StringBuilder();
                for (Map.Entry<String, List<byte[]>> entry : kept.entrySet())
                {
                    if (entry.getKey().startsWith(path))
                    {
                        all.append(entry.getKey()).append('\n');
                    }
                }
                answer = all.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
            exchange.close();
        });
        server.start();
    }

    /** On a free port. */
    public static SyncServer start() throws IOException
    {
        return new SyncServer(0);
    }

    /** What the path was sent, oldest first (none: empty). */
    public List<String> getReceived(String path)
    {
        List<String> texts = new ArrayList<String>();
        for (byte[] body : kept.getOrDefault(path, new ArrayList<byte[]>()))
        {
            texts.add(new String(body, StandardCharsets.UTF_8));
        }
        return texts;
    }

    /** The paths sent to, under the prefix. */
    public List<String> getPaths(String prefix)
    {
        List<String> paths = new ArrayList<String>();
        for (String path : kept.keySet())
        {
            if (path.startsWith(prefix))
            {
                paths.add(path);
            }
        }
        return paths;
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

    /** Runs on the port the program's sync_server_url names (18098 unless given). */
    public static void main(String[] args) throws IOException
    {
        new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 18098);
    }
}
