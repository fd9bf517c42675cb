// Stand-in for the native scan engine's signature updater: installs signature files from a file
// or from the UV/ML URLs (downloaded over HTTP), versions read from each file's header.
package com.zenrivio.mcs;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class McsUpdate {
    private final McsBase engine;
    private final Callback callback;
    private boolean closed;

    public McsUpdate(McsBase engine, McsParameter[] params, McsProperty.Set proxyProperties, Callback cb)
            throws McsException {
        if (engine == null) {
            throw new McsException(0, 6, "No engine");
        }
        this.engine = engine;
        this.callback = cb;
    }

    public interface Callback {
        /** Returning false cancels the update. */
        boolean updateStatus(Status status) throws JSONException;
    }

    public static class Status {
        private final int updateStatus;
        private final int currentSize;
        private final int totalSize;
        private final int scannerId;

        public Status(int updateStatus, int currentSize, int totalSize, int scannerId) {
            this.updateStatus = updateStatus;
            this.currentSize = currentSize;
            this.totalSize = totalSize;
            this.scannerId = scannerId;
        }

        /** 3 catalog download, 4 parse, 5 DAT download (sizes set), 6 apply; negative: failed in that phase. */
        public int getUpdateStatus() { return updateStatus; }
        public int getCurrentSize() { return currentSize; }
        public int getTotalSize() { return totalSize; }
        public int getScannerID() { return scannerId; }
    }

    public static class ScannerResult {
        int scannerId;
        String oldVer = "";
        String newVer = "";
        int error;
        int updateStatus;
        int downloadedSize;
        int totalSize;
        long time;

        public int getScannerID() { return scannerId; }
        public String getOldVer() { return oldVer; }
        public String getNewVer() { return newVer; }
        public int getError() { return error; }
        public int getUpdateStatus() { return updateStatus; }
        public int getDownloadedSize() { return downloadedSize; }
        public int getStartSize() { return 0; }
        public int getTotalSize() { return totalSize; }
        public int getRetryCount() { return 0; }
        public long getTime() { return time; }
    }

    public static class Result {
        private final ScannerResult[] results;

        public Result(ScannerResult[] results) {
            this.results = results;
        }

        public ScannerResult[] getScannerResults() {
            return results;
        }
    }

    public Result update(McsParameter[] params) throws McsException {
        if (closed) {
            throw new McsException(0, 3, "Updater closed");
        }
        boolean allowDowngrade = false;
        List<ScannerResult> results = new ArrayList<ScannerResult>();
        List<Object[]> sources = new ArrayList<Object[]>();
        for (McsParameter p : params == null ? new McsParameter[0] : params) {
            switch (p.getID()) {
                case 7: sources.add(new Object[]{0, p.getValue()}); break;
                case 8:
                    // the server's module URL: $(MOD) stands for each module's name
                    String url = (String) p.getValue();
                    if (url != null && url.contains("$(MOD)")) {
                        sources.add(new Object[]{2, url.replace("$(MOD)", "uv")});
                        sources.add(new Object[]{3, url.replace("$(MOD)", "ml")});
                    } else {
                        sources.add(new Object[]{2, url});
                    }
                    break;
                case 9: sources.add(new Object[]{2, p.getValue()}); break;
                case 10: sources.add(new Object[]{3, p.getValue()}); break;
                case 13: allowDowngrade = p.getValue() instanceof Number && ((Number) p.getValue()).intValue() != 0; break;
                default: break;
            }
        }
        for (Object[] src : sources) {
            String location = (String) src[1];
            if (location == null || location.isEmpty()) {
                continue;
            }
            ScannerResult r = new ScannerResult();
            r.scannerId = (Integer) src[0];
            long start = System.currentTimeMillis();
            results.add(r);
            byte[] data;
            try {
                data = (r.scannerId == 0) ? readFile(location) : download(location, r);
            } catch (IOException e) {
                fail(r, -3, 3);
                continue;
            }
            if (data == null) {
                fail(r, -3, 1);   // cancelled
                break;
            }
            status(new Status(4, data.length, data.length, r.scannerId));
            McsBase.DatFile dat;
            try {
                dat = McsBase.DatFile.parse(new ByteArrayInputStream(data));
            } catch (McsException e) {
                fail(r, -2, 4);
                continue;
            }
            r.scannerId = dat.scannerId;
            McsBase.DatFile old = engine.getDatFile(dat.scannerId);
            r.oldVer = old == null ? "" : old.version;
            r.newVer = dat.version;
            if (!allowDowngrade && old != null && compare(dat.version, old.version) <= 0) {
                r.newVer = r.oldVer;
                r.updateStatus = 2;   // skipped: not newer
            } else {
                status(new Status(6, data.length, data.length, dat.scannerId));
                File target = engine.getDatabaseFile(dat.scannerId);
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(data);
                } catch (IOException e) {
                    r.newVer = r.oldVer;
                    fail(r, -4, 5);
                    continue;
                }
                engine.databaseChanged(dat.scannerId);
                r.updateStatus = 0;
            }
            r.time = System.currentTimeMillis() - start;
        }
        return new Result(results.toArray(new ScannerResult[results.size()]));
    }

    private static void fail(ScannerResult r, int status, int error) {
        r.updateStatus = status;
        r.error = error;
    }

    private static int compare(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private boolean status(Status s) {
        try {
            return callback == null || callback.updateStatus(s);
        } catch (JSONException e) {
            return true;
        }
    }

    private static byte[] readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return McsScanBase.readAll(in);
        }
    }

    /** Downloads with progress (status 5); null when the callback cancels. */
    private byte[] download(String url, ScannerResult r) throws IOException {
        status(new Status(3, 0, 0, r.scannerId));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            int total = conn.getContentLength();
            r.totalSize = total;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    r.downloadedSize = out.size();
                    if (!status(new Status(5, out.size(), total < 0 ? out.size() : total, r.scannerId))) {
                        return null;
                    }
                }
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    public void close() throws McsException {
        closed = true;
    }
}
