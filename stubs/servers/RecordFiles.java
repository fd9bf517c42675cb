// Stand-ins' record files: the folder under target/servers (or -Dservers.records) that a stand-in server run by tools/servers reads on each request, so the user can add to what it answers.
package servers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class RecordFiles {
    private RecordFiles() {
    }

    /** The records folder of a server, made if missing. */
    public static File dir(String server) {
        File dir = new File(System.getProperty("servers.records", "target/servers"), server);
        dir.mkdirs();
        return dir;
    }

    /** The lines of a record file that hold something: no blank lines, no "#" comments; none when it is missing. */
    public static synchronized List<String> lines(File file) {
        List<String> lines = new ArrayList<String>();
        if (file == null || !file.isFile()) {
            return lines;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            // unreadable now: nothing held
        }
        return lines;
    }

    /** The record lines of a file, which is then left empty (a queue handed out once). */
    public static synchronized List<String> take(File file) {
        List<String> lines = lines(file);
        if (!lines.isEmpty()) {
            try {
                Files.write(file.toPath(), new byte[0]);
            } catch (IOException e) {
                // kept for the next request
            }
        }
        return lines;
    }

    /** Appends a line to a file (what a server was sent, for the user to read). */
    public static synchronized void append(File file, String line) {
        if (file == null) {
            return;
        }
        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
            out.write(line.replace('\n', ' ') + "\n");
        } catch (IOException e) {
            // the log is only for reading
        }
    }

    /** The port given as the first argument of a server's main, or its default. */
    public static int port(String[] args, int fallback) {
        return args.length > 0 ? Integer.parseInt(args[0]) : fallback;
    }

    /** Keeps the process running for a server whose threads are daemons. */
    public static void serveForever(String what) throws InterruptedException {
        System.out.println(what);
        Thread.currentThread().join();
    }
}
