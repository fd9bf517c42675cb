// Stand-in for the native scan engine core: keeps its properties and the signature files it was
// updated with (one per local scanner, in the database folder given as parameter 1).
package com.zenrivio.mcs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class McsBase {
    public static final String ENGINE_VERSION = "1.0.0";
    static final String[] SCANNER_NAMES = {"", "TR", "UV", "ML", "MC", "CAVE"};

    private final File dbDir;
    private final McsProperty.Set props = new McsProperty.Set();
    private final Map<Integer, DatFile> loaded = new HashMap<Integer, DatFile>();
    private McsTracer tracer;

    public McsBase(McsParameter[] parameters, McsProperty.Set properties) throws McsException {
        String db = null;
        if (parameters != null) {
            for (McsParameter p : parameters) {
                if (p.getID() == 1 && p.getValue() instanceof String) {
                    db = (String) p.getValue();
                }
            }
        }
        if (db == null) {
            throw new McsException(0, 1, "No database path given");
        }
        dbDir = new File(db);
        dbDir.mkdirs();
        setProperty(properties);
    }

    /** A signature file: header line "MCSDAT <scannerId> <version>", then one signature a line:
     *  kind:value TAB name TAB variant TAB type (kinds: sha256, md5, pkg, cert, text; a text is given
     *  in hex, as a signature file must not hold the content it detects, or the app holding it matches). */
    public static final class DatFile {
        public final int scannerId;
        public final String version;
        public final List<Signature> signatures;

        DatFile(int scannerId, String version, List<Signature> signatures) {
            this.scannerId = scannerId;
            this.version = version;
            this.signatures = signatures;
        }

        public static DatFile parse(InputStream in) throws McsException {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String header = r.readLine();
                String[] h = header == null ? new String[0] : header.trim().split("\\s+");
                if (h.length != 3 || !"MCSDAT".equals(h[0])) {
                    throw new McsException(0, 4, "Not a signature file");
                }
                List<Signature> sigs = new ArrayList<Signature>();
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split("\t");
                    int colon = f[0].indexOf(':');
                    if (f.length < 4 || colon < 0) {
                        throw new McsException(0, 4, "Bad signature line: " + line);
                    }
                    sigs.add(new Signature(f[0].substring(0, colon), f[0].substring(colon + 1), f[1],
                            "-".equals(f[2]) ? null : f[2], Integer.parseInt(f[3].trim())));
                }
                return new DatFile(Integer.parseInt(h[1]), h[2], sigs);
            } catch (IOException | NumberFormatException e) {
                throw new McsException(0, 4, "Unreadable signature file: " + e);
            }
        }
    }

    public static final class Signature {
        public final String kind;
        public final String value;
        public final String name;
        public final String variant;
        public final int type;

        Signature(String kind, String value, String name, String variant, int type) {
            this.kind = kind;
            this.value = "text".equals(kind) ? new String(new java.math.BigInteger("1" + value, 16).toByteArray(),
                    1, value.length() / 2, StandardCharsets.ISO_8859_1) : value.toLowerCase();
            this.name = name;
            this.variant = variant;
            this.type = type;
        }
    }

    File getDatabaseFile(int scannerId) {
        return new File(dbDir, "scanner" + scannerId + ".dat");
    }

    /** The signatures that the given scanner was last updated with (empty when none). */
    synchronized DatFile getDatFile(int scannerId) {
        File f = getDatabaseFile(scannerId);
        DatFile dat = loaded.get(scannerId);
        if (!f.exists()) {
            loaded.remove(scannerId);
            return null;
        }
        if (dat == null) {
            try (InputStream in = new FileInputStream(f)) {
                dat = DatFile.parse(in);
                loaded.put(scannerId, dat);
            } catch (Exception e) {
                trace(6, "McsBase", "Cannot load " + f + ": " + e);
                return null;
            }
        }
        return dat;
    }

    synchronized void databaseChanged(int scannerId) {
        loaded.remove(scannerId);
    }

    List<Signature> getSignatures(int scannerId) {
        DatFile dat = getDatFile(scannerId);
        return dat == null ? Collections.<Signature>emptyList() : dat.signatures;
    }

    public McsInfo getMcsInfo() throws McsException {
        McsScannerInfo[] infos = new McsScannerInfo[SCANNER_NAMES.length];
        for (int id = 0; id < infos.length; id++) {
            DatFile dat = getDatFile(id);
            infos[id] = new McsScannerInfo(id, SCANNER_NAMES[id], dat == null ? "" : dat.version);
        }
        return new McsInfo(ENGINE_VERSION, infos);
    }

    public McsProperty getProperty(String key, int index) throws McsException {
        McsProperty p = props.get(key);
        if (p == null) {
            generateProperty(key, 0L);
            p = props.get(key);
        }
        return p;
    }

    public void setProperty(String key, McsProperty value) throws McsException {
        props.set(key, value);
    }

    public void setProperty(McsProperty.Set set) throws McsException {
        if (set == null) {
            return;
        }
        java.util.Iterator<String> it = set.getIterator();
        while (it.hasNext()) {
            String key = it.next();
            props.set(key, set.get(key));
        }
    }

    /** Asked for a property the engine does not hold; subclasses answer through McsSetPropCB. */
    protected int generateProperty(String key, long hContext) {
        return -1;
    }

    protected int McsSetPropCB(long hContext, String key, McsProperty prop) {
        props.set(key, prop);
        return 0;
    }

    public void startTracer(McsTracer tracer) throws McsException {
        this.tracer = tracer;
    }

    public void stopTracer() throws McsException {
        this.tracer = null;
    }

    void trace(int level, String tag, String message) {
        McsTracer t = tracer;
        if (t != null) {
            t.trace(level, tag, message);
        }
    }

    /** Number of samples waiting for upload; this engine keeps none. */
    public int getNumBounty() throws McsException {
        return 0;
    }

    /** Sends the detection telemetry; this engine records none, so there is nothing to send. */
    public void sendTelemetry() throws McsException {
    }

    public synchronized void close() throws McsException {
        loaded.clear();
    }
}
