// Stand-in for the native scan engine's scanner: runs tasks on worker threads, hashes each item
// (and each ZIP entry inside it) and matches it against the loaded signatures.
package com.zenrivio.mcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class McsScanBase {
    protected final McsBase engine;
    private final Callback callback;
    private final McsProperty.Set props = new McsProperty.Set();
    private final ThreadPoolExecutor pool;
    private final Set<Task> running = new HashSet<Task>();

    protected McsScanBase(McsBase engine, McsParameter[] params, McsProperty.Set properties, Callback cb)
            throws McsException {
        if (engine == null || cb == null) {
            throw new McsException(0, 6, "No engine or callback");
        }
        this.engine = engine;
        this.callback = cb;
        pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        setProperty(properties);
    }

    public McsBase getEngine() {
        return engine;
    }

    public interface Callback {
        void completed(Task task, Result result);

        /** event 2: a sub-item (the file, or a ZIP entry) is entered. Returning -1 cancels the task. */
        int scanning(Task task, int event, String data);

        void reportCleanData(byte[] infectionId);
    }

    public void setProperty(String key, McsProperty value) throws McsException {
        props.set(key, value);
        if ("7".equals(key) && value != null && value.getInt() > 0) {
            int n = (int) value.getInt();
            if (n > pool.getMaximumPoolSize()) {
                pool.setMaximumPoolSize(n);
                pool.setCorePoolSize(n);
            } else {
                pool.setCorePoolSize(n);
                pool.setMaximumPoolSize(n);
            }
        }
    }

    public void setProperty(McsProperty.Set set) throws McsException {
        if (set == null) {
            return;
        }
        java.util.Iterator<String> it = set.getIterator();
        while (it.hasNext()) {
            String key = it.next();
            setProperty(key, set.get(key));
        }
    }

    public void scan(final Task[] tasks) throws McsException {
        if (pool.isShutdown()) {
            throw new McsException(0, 3, "Scanner closed");
        }
        for (final Task task : tasks) {
            synchronized (running) {
                running.add(task);
            }
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    Result result;
                    try {
                        result = new Result(task, task.cancelled ? null : task.run(), null, task.scanners(), 0);
                    } catch (McsException e) {
                        result = Result.failed(task, e);
                    }
                    synchronized (running) {
                        running.remove(task);
                    }
                    Detection[] found = result.getDetections();
                    engine.trace(4, "McsScan", task.getClass().getSimpleName() + " done: "
                            + (found == null ? "clean" : found.length + " detection(s), first " + found[0].getName()));
                    callback.completed(task, result);
                }
            });
        }
    }

    public void cancelAll() throws McsException {
        synchronized (running) {
            for (Task t : running) {
                t.cancelled = true;
            }
        }
    }

    public void close() throws McsException {
        cancelAll();
        pool.shutdown();
    }

    public static class Detection {
        private final String name;
        private final String variant;
        private final int scannerId;
        private final long id;
        private final String elementName;
        private final int type;
        private final int purpose;

        public Detection(String name, String variant, int scannerId, long id, String elementName, int type,
                int purpose) {
            this.name = name;
            this.variant = variant;
            this.scannerId = scannerId;
            this.id = id;
            this.elementName = elementName;
            this.type = type;
            this.purpose = purpose;
        }

        public String getName() { return name; }
        public String getVariant() { return variant; }
        public int getScannerID() { return scannerId; }
        public long getID() { return id; }
        public String getElementName() { return elementName; }
        public int getType() { return type; }
        public int getPurpose() { return purpose; }
    }

    public static class Result {
        private final Task task;
        private final Detection[] detections;
        private final String[] errors;
        private final int[] scannerProfiles;
        private final int status;

        public Result(Task task, Detection[] detections, String[] errors, int[] scannerProfiles, int status)
                throws McsException {
            this.task = task;
            this.detections = detections;
            this.errors = errors;
            this.scannerProfiles = scannerProfiles;
            this.status = status;
        }

        static Result failed(Task task, McsException e) {
            try {
                return new Result(task, null, new String[]{e.getMessage()}, null, e.getError());
            } catch (McsException never) {
                throw new IllegalStateException(never);
            }
        }

        public Task getTask() { return task; }
        public Detection[] getDetections() { return detections; }
        public String[] getErrors() { return errors; }
        public int[] getScannerProfiles() { return scannerProfiles; }
        public int getStatus() { return status; }
    }

    public abstract static class Task {
        protected final McsScanBase scan;
        private final Object note;
        private final McsProperty.Set props = new McsProperty.Set();
        private final Set<Integer> scannerIds = new HashSet<Integer>();
        private final List<Detection> found = new ArrayList<Detection>();
        volatile boolean cancelled = false;

        protected Task(McsScanBase scan, McsParameter[] params, McsProperty.Set properties, Object note)
                throws McsException {
            if (scan == null) {
                throw new McsException(0, 6, "No scanner");
            }
            this.scan = scan;
            this.note = note;
            if (params != null) {
                for (McsParameter p : params) {
                    if (p.getID() == 22 && p.getValue() instanceof Number) {
                        scannerIds.add(((Number) p.getValue()).intValue());
                    }
                }
            }
            if (scannerIds.isEmpty()) {
                scannerIds.add(1);
                scannerIds.add(2);
                scannerIds.add(3);
            }
            if (properties != null) {
                java.util.Iterator<String> it = properties.getIterator();
                while (it.hasNext()) {
                    String k = it.next();
                    props.set(k, properties.get(k));
                }
            }
        }

        public Object getNote() {
            return note;
        }

        public McsProperty getProperty(String key, int index) throws McsException {
            return props.get(key);
        }

        protected void setTaskProperty(String key, McsProperty value) {
            props.set(key, value);
        }

        public void close() throws McsException {
        }

        int[] scanners() {
            int[] ids = new int[scannerIds.size()];
            int i = 0;
            for (Integer id : scannerIds) {
                ids[i++] = id;
            }
            return ids;
        }

        /** Inspects the task's content; the detections found, or null when clean. */
        protected abstract Detection[] run() throws McsException;

        protected Detection[] detections() {
            return found.isEmpty() ? null : found.toArray(new Detection[found.size()]);
        }

        /** Matches one value of a kind (pkg, cert) against the local scanners' signatures. */
        protected void match(String kind, String value, String elementName) {
            for (int id : scannerIds) {
                for (McsBase.Signature sig : scan.getEngine().getSignatures(id)) {
                    if (sig.kind.equals(kind) && sig.value.equalsIgnoreCase(value)) {
                        found.add(new Detection(sig.name, sig.variant, id, 0, elementName, sig.type, 0));
                    }
                }
            }
        }

        /** Reports the item as entered, hashes and searches it, and descends into it when it is a ZIP. */
        protected boolean inspect(String elementName, byte[] data) throws McsException {
            if (cancelled || scan.callback.scanning(this, 2, elementName) < 0) {
                cancelled = true;
                return false;
            }
            match("sha256", hex(digest("SHA-256", data)), elementName);
            match("md5", hex(digest("MD5", data)), elementName);
            String text = new String(data, StandardCharsets.ISO_8859_1);
            for (int id : scannerIds) {
                for (McsBase.Signature sig : scan.getEngine().getSignatures(id)) {
                    if (sig.kind.equals("text") && text.contains(sig.value)) {
                        found.add(new Detection(sig.name, sig.variant, id, 0, elementName, sig.type, 0));
                    }
                }
            }
            if (data.length > 4 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                    ZipEntry e;
                    while ((e = zip.getNextEntry()) != null) {
                        if (!e.isDirectory() && !inspect(elementName + "/" + e.getName(), readAll(zip))) {
                            return false;
                        }
                    }
                } catch (IOException ex) {
                    // not a readable archive: the whole file was still matched
                }
            }
            return true;
        }
    }

    public static class DataTask extends Task {
        private final byte[] data;

        public DataTask(McsScanBase scan, byte[] data, McsParameter[] params, McsProperty.Set properties,
                Object note) throws McsException {
            super(scan, params, properties, note);
            if (data == null) {
                throw new McsException(0, 6, "No data");
            }
            this.data = data;
        }

        @Override
        protected Detection[] run() throws McsException {
            inspect("data", data);
            return detections();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
