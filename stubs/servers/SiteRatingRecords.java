// Stand-in for the site rating server that the web protection's engine stand-in asks: rates each site from the records it holds ("none" for a site it holds no record of) and keeps the visits it hears of.
package servers;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;

public class SiteRatingRecords implements LocalHttpServer.PostHandler {
    private final File sites;
    private final File visits;

    /** sites: lines "site threat" (a site is a host, or the start of an address), read on each request; visits: where the visits reported are added. */
    public SiteRatingRecords(File sites, File visits) {
        this.sites = sites;
        this.visits = visits;
    }

    @Override
    public String answer(String path, String body) {
        try {
            JSONObject request = new JSONObject(body);
            if (request.has("visited")) {
                RecordFiles.append(visits, request.getString("visited"));
                return "{}";
            }
            return new JSONObject().put("threat", threat(request.optString("url"))).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private String threat(String url) {
        String host;
        try {
            host = URI.create(url.contains("://") ? url : "http://" + url).getHost();
        } catch (IllegalArgumentException e) {
            host = null;
        }
        for (String line : RecordFiles.lines(sites)) {
            String[] f = line.split("\\s+");
            if (f.length > 1 && (f[0].equalsIgnoreCase(host) || url.startsWith(f[0]))) {
                return f[1];
            }
        }
        return "none";
    }

    /**
     * The site rating server: java servers.SiteRatingRecords [port [folder]]; rates from the folder's
     * sites.txt (target/servers/rating), read on each request, and adds the visits to visits.txt.
     */
    public static void main(String[] args) throws Exception {
        File folder = args.length > 1 ? new File(args[1]) : RecordFiles.dir("rating");
        LocalHttpServer server = new LocalHttpServer(RecordFiles.port(args, 8082), folder,
                new SiteRatingRecords(new File(folder, "sites.txt"), new File(folder, "visits.txt")));
        RecordFiles.serveForever("site rating server on " + server.url("sa_rating") + " rating from " + folder);
    }
}
