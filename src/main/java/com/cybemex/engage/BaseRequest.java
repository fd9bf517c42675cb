/*
 * Collects app, device and network details once, when the object is constructed, and serializes
 * them into the JSON body fields shared by requests. The values are snapshots: toJson writes what
 * the constructor captured, plus any later change to the package-visible fields such as
 * externalUserId or pushEnabled.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

class BaseRequest {
         String applicationVersion;
        String sdkVersion;
        String osVersion;
        private String application;
        private String deviceName;
        private String os;
        private String timeZone;
        private String locale;
        private String connectionType;
        private String networkMode;
        private String packageName;
        private String deviceModel;
        boolean pushEnabled;
        private UUID deviceInstanceIdValue;
        String externalUserId;
        private static String TAG = "ENGAGE-BaseRequest";


    /**
     * Each value is read from EngageUtil, preferences or Engage at this moment. Connection type,
     * notification permission and external user id are not refreshed afterwards, so a new request
     * must be built to pick up changes.
     */
    BaseRequest(Context context) {
            application = EngageUtil.getAppName(context);
            // A null or empty app version becomes an empty string, so the key is always present in
            // the body; EngageUtil.getAppVersion is called twice here.
            applicationVersion = (!TextUtils.isEmpty(EngageUtil.getAppVersion(context))) ? EngageUtil.getAppVersion(context) : "";
            sdkVersion = EngageUtil.getSdkVersion();
            deviceName = EngageUtil.getDeviceName();
            os = "Android";
            osVersion = EngageUtil.getOsVersion();
            timeZone = EngageUtil.getTimeZoneId();
            locale = EngageUtil.getLanguage2();
            connectionType = EngageUtil.getNetworkType(context);
            networkMode = EngageUtil.getNetworkDataType(context);
            packageName = EngageUtil.getPackageName2(context);
            deviceModel = EngageUtil.getModel();
            pushEnabled = EngageUtil.isNotificationEnabled(context);
            deviceInstanceIdValue = EnginePreferences.getInstance(context).getDeviceInstanceId();
            externalUserId = Engage.getExternalUserId();
        }

    /**
     * Null values, such as a missing externalUserId, are dropped from the body because org.json
     * removes a key when it is put with null. deviceInstanceId is put as the UUID object itself.
     */
    protected JSONObject toJson() {
            JSONObject body = new JSONObject();
            try {
                body.put("application", application);
                body.put("applicationVersion", applicationVersion);
                body.put("sdkVersion", sdkVersion);
                body.put("deviceName", deviceName);
                body.put("os", os);
                body.put("osVersion", osVersion);
                body.put("timeZone", timeZone);
                body.put("locale", locale);
                body.put("connectionType", connectionType);
                body.put("networkMode", networkMode);
                body.put("packageName", packageName);
                body.put("deviceModel", deviceModel);
                body.put("pushEnabled", pushEnabled);
                body.put("deviceInstanceId", deviceInstanceIdValue);
                body.put("externalUserId", externalUserId);
            } catch (Exception e) {
                Log.e(TAG, "Error populating JSON base Request", e);
            }
            return body;
        }
}
