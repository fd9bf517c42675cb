// Stand-in for the CSP service (core and console calls): enrols each application id with a client id it keeps, and keeps what it is sent.
package servers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CspServiceRecords implements LocalHttpServer.PostHandler {
    private final Map<String, String> clientIds = new ConcurrentHashMap<String, String>();
    private final Map<String, String> enrollments = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** The console services' values, by client id and service name. */
    private final Map<String, String> consoleData = new ConcurrentHashMap<String, String>();
    /** Each call as "path body", in the order received. */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    private final String urls;
    /** Where each call is also written (null: nowhere). */
    java.io.File log;

    /** urls: the service discovery URLs that getAppInfo hands out. */
    public CspServiceRecords(String urls) {
        this.urls = urls;
    }

    public String clientId(String applicationId) {
        return clientIds.get(applicationId);
    }

    public String enrollment(String applicationId) {
        return enrollments.get(applicationId);
    }

    @Override
    public String answer(String path, String body) {
        received.add(path + " " + body);
        RecordFiles.append(log, path + " " + body);
        try {
            if (path.endsWith("core/getAppInfo")) {
                String appId = new JSONObject(body).getString("application_id");
                String id = clientIds.computeIfAbsent(appId, k -> UUID.randomUUID().toString());
                return new JSONArray().put(new JSONObject().put("deviceid", id).put("urls", urls)).toString();
            }
            if (path.endsWith("core/setEnrollmentData")) {
                JSONObject request = new JSONObject(body);
                enrollments.put(request.getString("application_id"), request.getJSONObject("data").toString());
            }
            if (path.contains("cdc/getdata") || path.contains("cdc/setdata")) {
                JSONObject request = new JSONObject(body);
                String key = request.getString("clientid") + "/" + request.getString("svcName");
                if (path.endsWith("getdata")) {
                    return consoleData.containsKey(key) ? consoleData.get(key) : "";
                }
                if (request.getString("actiontype").startsWith("del")) {
                    consoleData.remove(key);
                } else {
                    consoleData.put(key, request.getString("value"));
                }
            }
            if (path.endsWith("core/getToken")) {
                return tokens.computeIfAbsent(body, k -> UUID.randomUUID().toString());
            }
        } catch (JSONException e) {
            return "";
        }
        return "{}";
    }

    /**
     * The CSP service: java servers.CspServiceRecords [port]; answers at /csp (the program's service
     * discovery URL), writes each call to target/servers/csp/received.txt and serves the console
     * pages of that folder (console.html for the console's page).
     */
    public static void main(String[] args) throws Exception {
        java.io.File folder = RecordFiles.dir("csp");
        int port = RecordFiles.port(args, 8095);
        CspServiceRecords records = new CspServiceRecords("http://localhost:" + port + "/csp");
        records.log = new java.io.File(folder, "received.txt");
        LocalHttpServer server = new LocalHttpServer(port, folder, records);
        RecordFiles.serveForever("CSP service on " + server.url("csp"));
    }
}
