// Stand-in for the command server (heartbeat and command exchange): a local HTTP server that hands out the commands queued on it, keeps what the device sends and refuses every licence.
package com.ixsarix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each post holds command lines, "token -key value ...". The answer is command lines too: an hb
 * line gets the commands queued for the device (queue), less a successful sub, bs or tup answer
 * among them, which would grant or extend a licence and is dropped; a sub, bs or tup line the device
 * sends gets a refusal (no licence is granted); datapost lines are kept as the backup (the -l bytes after such a line are its data), restorecount gets a restore line
 * with the count and size of the backed-up text messages (when -m is 1) and a token, restoredatasent
 * with that token gets those messages as the restore reads them (SMS elements of Id, Text, Date,
 * Number, Folder), and anything else (acks, reports) gets no answer. Every line received is kept in
 * order.
 */
public class CommandServerStub {
    private final ConcurrentLinkedQueue<String> queued = new ConcurrentLinkedQueue<String>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> backup = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> data = Collections.synchronizedList(new ArrayList<String>());
    private final java.util.Map<String, String> restores = new java.util.concurrent.ConcurrentHashMap<String, String>();
    private HttpServer server;
    /** The records folder when run alone (main): its queue file is added to the queue on each heartbeat, received.txt gets each line. */
    private java.io.File records;

    /** Starts on localhost; port 0 takes a free one. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A command for the device, handed out on its next heartbeat. */
    public void queue(String commandLine) {
        queued.add(commandLine);
    }

    /** The command lines received, in order. */
    public List<String> getReceived() {
        return new ArrayList<String>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        StringBuilder answer = new StringBuilder();
        byte[] body = read(exchange.getRequestBody());
        for (int pos = 0, end; pos < body.length; pos = end + 1) {
            end = pos;
            while (end < body.length && body[end] != '\n') {
                end++;
            }
            String line = new String(body, pos, end - pos, StandardCharsets.UTF_8).trim();
            if (line.isEmpty()) {
                continue;
            }
            java.util.regex.Matcher length = java.util.regex.Pattern.compile(" -l (\\d+)").matcher(line);
            if (line.toLowerCase(Locale.US).startsWith("datapost") && length.find()) {
                // The datapost's data: its -l bytes right after its line.
                int size = Math.min(Integer.parseInt(length.group(1)), Math.max(0, body.length - end - 1));
                data.add(new String(body, Math.min(end + 1, body.length), size, StandardCharsets.UTF_8));
                end += size;
            }
            received.add(line);
            if (records != null) {
                servers.RecordFiles.append(new java.io.File(records, "received.txt"), line);
            }
            answer.append(answer(line));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private String answer(String line) {
        String token = line.split("\\s+", 2)[0].toLowerCase(Locale.US);
        boolean ack = line.contains(" -y ");
        if (ack) {
            return "";
        }
        switch (token) {
        case "hb": {
            if (records != null) {
                queued.addAll(servers.RecordFiles.take(new java.io.File(records, "queue")));
            }
            StringBuilder sb = new StringBuilder();
            for (String command; (command = queued.poll()) != null; ) {
                if (grantsLicence(command)) {
                    System.out.println("not handed out (it would grant a licence): " + command);
                } else {
                    sb.append(command).append('\n');
                }
            }
            return sb.toString();
        }
        case "sub":
            return "sub -err 1\n";
        case "bs":
            return "bs -er 1\n";
        case "tup":
            return "tup -r 1\n";
        case "datapost":
            backup.add(line);
            return "";
        case "restorecount": {
            // The text messages backed up, each once (its last backup), as the restore reads them.
            java.util.Map<String, String> messages = new java.util.LinkedHashMap<String, String>();
            if (line.matches(".* -m 1\\b.*")) {
                java.util.regex.Matcher sms = java.util.regex.Pattern.compile("<SMS>(.*?)</SMS>", java.util.regex.Pattern.DOTALL)
                        .matcher(String.join("", getData()));
                while (sms.find()) {
                    messages.put(tag(sms.group(1), "Id"), restoreRecord(sms.group(1)));
                }
            }
            String restore = String.join("", messages.values());
            String key = Integer.toHexString(restore.hashCode()) + Integer.toHexString(restores.size());
            restores.put(key, restore);
            return String.format(Locale.US, "restore -sz %.2f -cc 0 -mc %d -ac 0 -t %s\n",
                    restore.getBytes(StandardCharsets.UTF_8).length / 1024f, messages.size(), key);
        }
        case "restoredatasent": {
            java.util.regex.Matcher key = java.util.regex.Pattern.compile(" -t (\\S+)").matcher(line);
            return key.find() && restores.containsKey(key.group(1)) ? restores.get(key.group(1)) : "";
        }
        default:
            return "";
        }
    }

    /** A successful sub, bs or tup answer (its err, er or r 0), which the device would keep as its licence. */
    static boolean grantsLicence(String line) {
        String[] f = line.trim().split("\\s+");
        String result = f[0].equalsIgnoreCase("sub") ? "-err" : f[0].equalsIgnoreCase("bs") ? "-er" : f[0].equalsIgnoreCase("tup") ? "-r" : null;
        for (int i = 1; result != null && i + 1 < f.length; i++) {
            if (f[i].equalsIgnoreCase(result) && f[i + 1].matches("[+-]?0+")) {
                return true;
            }
        }
        return false;
    }

    /** A backed-up SMS record (Time as MM/dd/yyyy kk:mm:ss.SSS) in the restore's form (Date as MM/dd/yyyy hh:mm:ss a), on one line. */
    private static String restoreRecord(String record) {
        String date = tag(record, "Time");
        try {
            date = new java.text.SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH)
                    .format(new java.text.SimpleDateFormat("MM/dd/yyyy kk:mm:ss.SSS", Locale.US).parse(date));
        } catch (java.text.ParseException e) {
            // kept as sent
        }
        return "<SMS><Id>" + tag(record, "Id") + "</Id><Text>" + tag(record, "Text") + "</Text><Date>" + date
                + "</Date><Number>" + tag(record, "Number") + "</Number><Folder>" + tag(record, "Folder") + "</Folder></SMS>\n";
    }

    /** An element's text, its line breaks as character references (a reply line is a command). */
    private static String tag(String record, String name) {
        java.util.regex.Matcher value = java.util.regex.Pattern.compile("<" + name + ">(.*?)</" + name + ">", java.util.regex.Pattern.DOTALL).matcher(record);
        return value.find() ? value.group(1).replace("\r", "&#13;").replace("\n", "&#10;") : "";
    }

    /** The data of each datapost received, in order. */
    public List<String> getData() {
        return new ArrayList<String>(data);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * The command server run alone: java com.ixsarix.stub.CommandServerStub [port]. The program's
     * SERVER_LOGIN_URL names one address for the command exchange (posted to the address itself)
     * and the registration backend (its requests below it), so the backend stand-in answers there
     * too. Commands queued in target/servers/command/queue (one a line) go out with the next heartbeat.
     */
    public static void main(String[] args) throws Exception {
        CommandServerStub commands = new CommandServerStub();
        commands.records = servers.RecordFiles.dir("command");
        com.zenrivio.stub.backend.BackendStubServer backend = new com.zenrivio.stub.backend.BackendStubServer();
        commands.server = HttpServer.create(new InetSocketAddress("127.0.0.1", servers.RecordFiles.port(args, 8083)), 0);
        commands.server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().matches("/[^/]*/?")) {
                commands.handle(exchange);
            } else {
                backend.handle(exchange);
            }
        });
        commands.server.start();
        System.out.println("command server and registration backend on http://localhost:"
                + commands.server.getAddress().getPort() + "/server_login_url");
    }
}
