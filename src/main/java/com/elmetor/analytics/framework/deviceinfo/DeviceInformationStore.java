/*
 * Builds a new map of device and app fields on each call. It reads the values through
 * DeviceUtility and uses the stored context for the app version and package id.
 */
package com.elmetor.analytics.framework.deviceinfo;

import android.content.Context;

import com.elmetor.analytics.enrichment.datasets.common.utility.DeviceUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's description, attached to every hit.
 */
public class DeviceInformationStore {
    private final Context context;

    public DeviceInformationStore(Context context) {
        this.context = context;
    }

    public Map<String, String> getDeviceInformation() {
        // A new map is made each time, so a caller may change it without affecting later hits.
        Map<String, String> info = new HashMap<>();
        info.put("hit_device_model", DeviceUtility.deviceModel());
        info.put("hit_device_manufacturer", DeviceUtility.deviceManufacturer());
        info.put("hit_os_version", DeviceUtility.osVersion());
        info.put("hit_locale", DeviceUtility.getDeviceLocale());
        info.put("hit_app_version", DeviceUtility.getApplicationVersion(context));
        info.put("hit_package_id", DeviceUtility.getPackageId(context));
        return info;
    }
}
