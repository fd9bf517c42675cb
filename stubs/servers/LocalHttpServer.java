// Stand-in for the signature update server and the cloud reputation server: a small HTTP server on localhost.
package servers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves GET requests from files in a folder (the signature files of the update server) and
 * hands POST bodies to a handler (the cloud reputation server's records).
 */
public class LocalHttpServer implements Closeable {

    public interface PostHandler {
        /** The JSON answer for a request body at a path. */
        String answer(String path, String body);
    }

    private final ServerSocket socket;
    private final File root;
    private final PostHandler handler;
    /** Where each request line is added when run alone (null: nowhere). */
    File log;

    public LocalHttpServer(File root, PostHandler handler) throws IOException {
        this(0, root, handler);
    }

    /** On a given port of this machine (0: a free one). */
    public LocalHttpServer(int port, File root, PostHandler handler) throws IOException {
        this.root = root;
        this.handler = handler;
        socket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        Thread t = new Thread("LocalHttpServer") {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket s = socket.accept()) {
                        serve(s);
                    } catch (IOException | RuntimeException e) {
                        // closed, or a broken client or request: go on with the next
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/" + path;
    }

    private void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        String first = r.readLine();
        RecordFiles.append(log, first);
        String[] request = first.split(" ");
        int length = 0;
        String line;
        while ((line = r.readLine()) != null && !line.isEmpty()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        String path = request[1].substring(1);
        int status = 200;
        byte[] body;
        if ("POST".equals(request[0]) && handler != null) {
            char[] buf = new char[length];
            int n = 0;
            while (n < length) {
                int k = r.read(buf, n, length - n);
                if (k < 0) {
                    break;
                }
                n += k;
            }
            body = handler.answer(path, new String(buf, 0, n)).getBytes(StandardCharsets.UTF_8);
        } else {
            File f = new File(root, path.split("\\?")[0]);
            if ("GET".equals(request[0]) && root != null && f.isFile()
                    && f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                body = Files.readAllBytes(f.toPath());
            } else {
                status = 404;
                body = new byte[0];
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        OutputStream os = s.getOutputStream();
        os.write(out.toByteArray());
        os.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /**
     * The signature update server: java servers.LocalHttpServer [port [folder]]; serves the files of
     * the folder (target/servers/update), e.g. mcs/uv.dat for the program's UpdateUrl.
     */
    public static void main(String[] args) throws Exception {
        File folder = args.length > 1 ? new File(args[1]) : RecordFiles.dir("update");
        LocalHttpServer server = new LocalHttpServer(RecordFiles.port(args, 8080), folder, null);
        server.log = new File(folder, "requests.txt");
        RecordFiles.serveForever("update server on " + server.url("") + " serving " + folder);
    }
}
