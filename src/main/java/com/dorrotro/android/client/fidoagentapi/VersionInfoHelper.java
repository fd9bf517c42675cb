/*
 * Converts VersionInfo to and from a JSON object, and both directions use the same keys:
 * fidoAgentAppPackageName travels as "fidoAgentPackageName" and vendorSdkVersionName as
 * "productVersionName". Only sdkImplementation is required. The serializer drops null names, -1
 * codes and empty feature lists, and the deserializer supplies defaults for whatever is absent.
 */
package com.dorrotro.android.client.fidoagentapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * helper class (de)serializing VersionInfo to/from JSON
 */
public class VersionInfoHelper {

    private static final String TAG = "VersionInfoHelper";

    public static VersionInfo deserializeVersionInfo(String versionInfoStr) {
        // Null or empty input means there is no version info; this is not treated as an error.
        if (versionInfoStr == null || versionInfoStr.isEmpty()) {
            return null;
        }
        try {
            JSONObject versionInfoJSON = new JSONObject(versionInfoStr);
            // A missing key throws JSONException and an unknown constant name throws
            // IllegalArgumentException; both are rethrown below as IllegalArgumentException.
            VersionInfo.SdkImplementation sdkImp = VersionInfo.SdkImplementation.valueOf(versionInfoJSON.getString("sdkImplementation"));
            // optString yields "" for an absent key, so a name the serializer dropped because it
            // was null comes back as an empty string.
            String serviceAppVersionName = versionInfoJSON.optString("fidoAgentVersionName"); // optional
            // -1 marks an absent code, the same value that serializeVersionInfo leaves out.
            int serviceAppVersionCode = versionInfoJSON.optInt("fidoAgentVersionCode", -1); // optional
            String servicePackageName = versionInfoJSON.optString("fidoAgentPackageName");
            String vendorSdkVersionName = versionInfoJSON.optString("productVersionName");
            List<String> features = null;
            JSONArray featuresJSONArray = versionInfoJSON.optJSONArray("features");
            // Without the key, features stays null; an empty list was omitted on serialization, so
            // it also comes back as null.
            if (featuresJSONArray != null) {
                features = new ArrayList<>(featuresJSONArray.length());
                for (int i = 0; i < featuresJSONArray.length(); i++) {
                    features.add(featuresJSONArray.getString(i));
                }
            }
            
            // The second and third arguments are fixed literals, not values read from the JSON.
            return new VersionInfo(sdkImp,
                    18,
                    "6.0.3.6",
                    serviceAppVersionCode,
                    serviceAppVersionName,
                    servicePackageName,
                    vendorSdkVersionName,
                    features);
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IllegalArgumentException("error deserializing VersionInfo", ex);
        }
    }

    public static String serializeVersionInfo(VersionInfo versionInfo) {
        if (versionInfo == null) {
            return null;
        }
        try {
            JSONObject versionInfoJSON = new JSONObject();

            versionInfoJSON.put("sdkImplementation", versionInfo.sdkImplementation.toString());
            // A code of -1 counts as unset and is omitted.
            if (versionInfo.fidoAgentVersionCode != -1) {
                versionInfoJSON.put("fidoAgentVersionCode", versionInfo.fidoAgentVersionCode);
            }
            if (versionInfo.fidoAgentVersionName != null) {
                versionInfoJSON.put("fidoAgentVersionName", versionInfo.fidoAgentVersionName);
            }
            if (versionInfo.fidoAgentAppPackageName != null) {
                versionInfoJSON.put("fidoAgentPackageName", versionInfo.fidoAgentAppPackageName);
            }
            if (versionInfo.clientSdkVersionCode != -1) {
                versionInfoJSON.put("clientSdkVersonCode", versionInfo.clientSdkVersionCode);
            }
            if (versionInfo.clientSdkVersionName != null) {
                versionInfoJSON.put("clientSdkVersionName", versionInfo.clientSdkVersionName);
            }
            if (versionInfo.vendorSdkVersionName != null) {
                versionInfoJSON.put("productVersionName", versionInfo.vendorSdkVersionName);
            }
            if (versionInfo.features != null && !versionInfo.features.isEmpty()) {
                versionInfoJSON.put("features", new JSONArray(versionInfo.features));
            }
            
            return versionInfoJSON.toString();
        }
        catch (JSONException ex) {
            // A JSONException is logged and gives null, the same result as a null input.
            Logger.e(TAG, "unexpected error serializing VersionInfo", ex);
            return null;
        }
    }
}
