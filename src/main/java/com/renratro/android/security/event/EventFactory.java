/*
 * Builds the JSON text of each event kind. Every public method hands a type name and alternating
 * key/value pairs to one private builder, which adds the current time in milliseconds and returns
 * the object as a string.
 */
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

	/**
	 * The fields must come in name/value pairs with String names; an odd count reads past the end
	 * and throws ArrayIndexOutOfBoundsException. putOpt skips a null actionId or value, so
	 * scanStarted(null, null) yields only type and time.
	 */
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
			// A JSONException is rethrown unchecked as IllegalArgumentException, so the public
			// methods declare no checked exception.
			throw new IllegalArgumentException(e);
		}
	}

	/** A remediation of a threat on an object of the given kind (Application, File, Message). */
	public static String create(String objectKind, String objectId, String objectName, String threat, String action,
			String actionId) {
		return event("remediationPerformed", actionId, "objectKind", objectKind, "objectId", objectId,
				"objectName", objectName, "threat", threat, "action", action);
	}
}
