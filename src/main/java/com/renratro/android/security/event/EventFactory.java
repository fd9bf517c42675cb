package com.renratro.android.security.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON text of the events put on the EventQueue.
 */
public final class EventFactory {
	private EventFactory() {
	}

	public static String scanStarted(String scanType, String actionId) {
		return event("scanStarted", actionId, "scanType", scanType);
	}

	public static String scanFinished(String scanType, String actionId) {
		return event("scanFinished", actionId, "scanType", scanType);
	}

	public static String resourceUsageSnapshot(String content, String actionId, boolean serverInitiatedCommand) {
		return event("resourceUsageSnapshot", actionId, "content", content, "serverInitiatedCommand",
				serverInitiatedCommand);
	}

	public static String remediationPerformed(String packageName, String hash, String name, String actionId) {
		return event("remediationPerformed", actionId, "package", packageName, "hash", hash, "name", name);
	}

	public static String remediationFailed(String packageName, String hash, String name, String actionId,
			String failureType) {
		return event("remediationFailed", actionId, "package", packageName, "hash", hash, "name", name,
				"failureType", failureType);
	}

	/** A server-requested remediation of a package done on the device. */
	public static String createRemediationPerformed(String packageName, String hash, String actionId) {
		return remediationPerformed(packageName, hash, null, actionId);
	}

	/** A server-requested remediation of a package that did not happen. */
	public static String createRemediationFailed(String packageName, String actionId) {
		return remediationFailed(packageName, null, null, actionId, "failed");
	}

	private static String event(String type, String actionId, Object... fields) {
		try {
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("time", System.currentTimeMillis());
			json.putOpt("actionId", actionId);
			for (int i = 0; i < fields.length; i += 2) {
				json.putOpt((String) fields[i], fields[i + 1]);
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A remediation of a threat on an object of the given kind (Application, File, Message). */
	public static String create(String objectKind, String objectId, String objectName, String threat, String action,
			String actionId) {
		return event("remediationPerformed", actionId, "objectKind", objectKind, "objectId", objectId,
				"objectName", objectName, "threat", threat, "action", action);
	}

	// App installed, updated, removed
	private static org.json.JSONObject app(android.content.pm.PackageInfo info, android.content.pm.PackageManager pm) {
		try {
			return new JSONObject().put("package", info.packageName)
					.put("name", String.valueOf(pm.getApplicationLabel(info.applicationInfo)))
					.put("version", info.versionName);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String createAppInstalledEvent(android.content.pm.PackageInfo info, android.content.pm.PackageManager pm) {
		return event("appInstalled", null, "app", app(info, pm));
	}

	public static String createAppsInstalledEvent(java.util.List<android.content.pm.PackageInfo> infos, android.content.pm.PackageManager pm) {
		org.json.JSONArray apps = new org.json.JSONArray();
		for (android.content.pm.PackageInfo info : infos) {
			apps.put(app(info, pm));
		}
		return event("appsInstalled", null, "apps", apps);
	}

	public static String createAppUpdatedEvent(android.content.pm.PackageInfo info, android.content.pm.PackageManager pm) {
		return event("appUpdated", null, "app", app(info, pm));
	}

	public static String createAppRemovedEvent(String hash, String packageName, String name, String version) {
		return createAppRemovedActionEvent(hash, packageName, name, version, null);
	}

	public static String createAppRemovedActionEvent(String hash, String packageName, String name, String version,
			String actionId) {
		return event("appRemoved", actionId, "hash", hash, "package", packageName, "name", name, "version", version);
	}
}
