package com.renratro.android.mts.usage;

import android.content.Context;

import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.apps.AppUsageFilter;
import com.renratro.android.security.event.EventFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last health scan's findings as JSON: each scanned app's share of battery, memory and storage.
 */
public final class ResourceUsageCollector {
	private ResourceUsageCollector() {
	}

	public static JSONObject collect(Context context) throws JSONException {
		JSONArray apps = new JSONArray();
		for (AppInfo app : AppManager.getInstance().getApps(AppUsageFilter.ALL_APPS)) {
			JSONObject json = new JSONObject();
			json.put("package", app.packageName);
			json.put("name", app.appName);
			json.put("running", app.running);
			json.put("battery", app.batteryUsage);
			json.put("memory", app.memoryUsage);
			json.put("storage", app.storageUsage);
			apps.put(json);
		}
		return new JSONObject().put("apps", apps);
	}

	public static String createSnapshotEvent(Context context, String actionId) throws JSONException {
		return EventFactory.resourceUsageSnapshot(collect(context).toString(), actionId, false);
	}
}
