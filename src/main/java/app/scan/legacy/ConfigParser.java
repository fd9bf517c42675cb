package app.scan.legacy;

import android.util.Log;

import com.zenrivio.debug.Tracer;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to perform the file monitor utilities like parsing a configuration String.
 * 
 */
public class ConfigParser {
    /**
     * Parses a JSON string to a list of ConfigEntry.
     * 
     * @param cfgStr A not null JSON string that represent the configuration.
     * @return A List of ConfigEntry that represents the configurations. An empty list is
     *         returned if the JSON string cannot be parsed.
     */
    public static List<ConfigEntry> parseConfig(String cfgStr) {
        // Entries are added as they are parsed, so a failure part way through returns the entries
        // read before it, not an empty list.
        List<ConfigEntry> cfgEntries = new LinkedList<ConfigEntry>();
        if (Tracer.isLoggable("FileMonitorUtils:parseConfig", Log.DEBUG)) {
            Tracer.d("FileMonitorUtils:parseConfig", "config string: " + cfgStr);
        }

        try {
            JSONObject jsonUrl = new JSONObject(cfgStr);
            JSONArray jsonUrlArray = jsonUrl.getJSONArray("values");
            for (int iVal = 0; iVal < jsonUrlArray.length(); iVal++) {
                // An element that is not an object fails this cast, and the catch below stops
                // parsing at that element.
                JSONObject jsonObj = (JSONObject) jsonUrlArray.opt(iVal);
                if (Tracer.isLoggable("FileMonitorUtils:parseConfig", Log.DEBUG)) {
                    Tracer.d("FileMonitorUtils:parseConfig", jsonObj.toString());
                }

                // Both keys are required. A missing path or isWatched ends the loop at this
                // element.
                cfgEntries.add(new ConfigEntry(jsonObj.getString("path"), jsonObj
                        .getBoolean("isWatched")));
            }
        } catch (Exception e) {
            Tracer.d("FileMonitorUtils:parseConfig", "parse config exception", e);
        }
        return cfgEntries;
    }
}
