// Stand-in for the cloud reputation server's records: answers each app by APK hash, certificate digest or package (and the app ratings server's privacy ratings by APK hash), unknown when it holds none.
package servers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ReputationRecords implements LocalHttpServer.PostHandler {
    private final Map<String, JSONObject> records = new ConcurrentHashMap<String, JSONObject>();
    private final AtomicInteger lookups = new AtomicInteger();
    /** A record file read on each request (null: only the records put here). */
    private final java.io.File file;

    public ReputationRecords() {
        this(null);
    }

    /**
     * Also holds the records of a file, read on each request: lines "key rating [threatType threatName]",
     * or an app's privacy rating "hash impact {category} group[,group...]".
     */
    public ReputationRecords(java.io.File file) {
        this.file = file;
    }

    /** Holds a record (rating 0-4, optional threat) for a key: an APK hash, a certificate digest or a package name. */
    public void put(String key, int rating, int threatType, String threatName) {
        try {
            JSONObject r = new JSONObject().put("rating", rating);
            if (threatName != null) {
                r.put("threat", new JSONObject().put("type", threatType).put("name", threatName));
            }
            records.put(key, r);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Marks the held record of the key notable: the app reaches private data. */
    public void markNotable(String key) {
        try {
            records.get(key).put("notable", 1);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Holds an app's privacy rating for an APK hash: its privacy impact (0-10), the category text
     * (for example "{Location:gps}") and the privacy groups it falls in (Location, IdentityInfo, ...).
     */
    public void putPrivacy(String hash, int impact, String category, String... groups) {
        try {
            records.put(hash, new JSONObject().put("rating", 0).put("impact", impact).put("category", category)
                    .put("groups", new JSONArray(java.util.Arrays.asList(groups))));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Apps asked about so far. */
    public int getLookups() {
        return lookups.get();
    }

    @Override
    public String answer(String path, String body) {
        for (String line : RecordFiles.lines(file)) {
            String[] f = line.split("\\s+", 4);
            try {
                if (f.length > 3 && f[2].startsWith("{")) {
                    putPrivacy(f[0], Integer.parseInt(f[1]), f[2], f[3].split(","));
                    continue;
                }
                put(f[0], Integer.parseInt(f[1]), f.length > 3 ? Integer.parseInt(f[2]) : -1, f.length > 3 ? f[3] : null);
            } catch (RuntimeException badLine) {
                // not a record: skipped
            }
        }
        try {
            JSONArray apps = new JSONObject(body).getJSONArray("apps");
            JSONArray out = new JSONArray();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                lookups.incrementAndGet();
                JSONObject rec = null;
                for (String key : new String[]{"hash", "cert", "pkg"}) {
                    if (rec == null && app.has(key)) {
                        rec = records.get(app.getString(key));
                    }
                }
                JSONObject a = rec == null ? new JSONObject().put("rating", 0) : new JSONObject(rec.toString());
                out.put(a.put("pkg", app.optString("pkg")));
            }
            return new JSONObject().put("apps", out).toString();
        } catch (JSONException e) {
            return "{\"apps\":[]}";
        }
    }

    /**
     * The cloud reputation server: java servers.ReputationRecords [port [file]]; answers from the
     * records of the file (target/servers/reputation/apps.txt), read on each request.
     */
    public static void main(String[] args) throws Exception {
        java.io.File records = args.length > 1 ? new java.io.File(args[1]) : new java.io.File(RecordFiles.dir("reputation"), "apps.txt");
        LocalHttpServer server = new LocalHttpServer(RecordFiles.port(args, 8081), null, new ReputationRecords(records));
        RecordFiles.serveForever("cloud reputation server on " + server.url("") + " answering from " + records);
    }
}
