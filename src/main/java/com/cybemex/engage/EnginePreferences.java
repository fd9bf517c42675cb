/*
 * Keeps SDK state in one SharedPreferences file, reached through a lazily created singleton. Call
 * getInstance or init before any instance method, because every read and write goes through the
 * prefs field. Each user is a JSON record under "User-" plus its UUID, and getUsers, hasUser and
 * getUser find records by scanning every stored key. On first init, restoreUser turns the older
 * flat per-user keys into one such record. In-app payloads are stored as a single JSON array that
 * each add or remove reads, rewrites and stores whole. Most writes use apply, which is
 * asynchronous; putStringSync and setUser use commit, so their value is written before they
 * return.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide store for Engage state, kept in one private SharedPreferences file named
 * "com.cybemex.engage". Each user is a JSON record under its own "User-<uuid>" key. Queues, smart
 * links and in-app payloads are JSON strings under fixed keys.
 */
class EnginePreferences {
    /**
     * Volatile so that the unsynchronized null check in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile EnginePreferences sInstance;
    /**
     * Stays null unless the Context constructor ran; getInstance treats an instance with null
     * prefs as missing and builds a new one.
     */
    SharedPreferences prefs;

    /**
     * Opens no file; only the private Context constructor, which calls this first, sets prefs.
     */
    EnginePreferences() {
        Log.i("ENGAGE-Preferences", "Initializing Preferences");
    }

    /**
     * Migrates only when no "User-" record parses and the legacy "userId" key is non-empty. Once
     * the record is saved and the legacy keys are cleared, later calls do nothing. Reads go
     * through this instance's prefs, while saves go through getInstance(context).
     */
    private void restoreUser(Context context) {
        // If no user is stored yet but a legacy user exists, restore it
        if (!hasUsers() && !TextUtils.isEmpty(getStringOrEmpty("userId"))) {
            // A bad UUID, unknown state name or malformed JSON jumps to the empty catch before
            // clearLegacyKeys, so the legacy keys stay and the next init tries again.
            try {
                User user = new User();
                if (!TextUtils.isEmpty(getStringOrEmpty("userId")))
                    user.userId = UUID.fromString(getStringOrEmpty("userId"));

                if (!TextUtils.isEmpty(getStringOrEmpty("registrationStatus")))
                    user.registrationState = EngageUserState.valueOf(getStringOrEmpty("registrationStatus").toUpperCase(Locale.US));

                // A missing key yields 0 retries.
                user.registrationRetry = getInt("registrationRetry");

                if (!TextUtils.isEmpty(getStringOrEmpty("campaign")))
                    user.campaign = new JSONObject(getStringOrEmpty("campaign"));

                if (!TextUtils.isEmpty(getStringOrEmpty("delayedQueue")))
                    user.delayedQueue = getStringOrEmpty("delayedQueue");

                if (!TextUtils.isEmpty(getStringOrEmpty("activeNotifications")))
                    user.activeNotifications = new JSONArray(getStringOrEmpty("activeNotifications"));

                if (!TextUtils.isEmpty(getStringOrEmpty("appVersion")))
                    user.appVersion = getStringOrEmpty("appVersion");

                if (!TextUtils.isEmpty(getStringOrEmpty("osVersion")))
                    user.osVersion = getStringOrEmpty("osVersion");

                user.pushEnabled = getBoolean("pushEnabled", false);

                if (!TextUtils.isEmpty(getStringOrEmpty("pushToken")))
                    user.pushToken = getStringOrEmpty("pushToken");

                if (!TextUtils.isEmpty(getStringOrEmpty("sdkVersion")))
                    user.sdkVersion = getStringOrEmpty("sdkVersion");

                // Save it to the new Engage user format
                getInstance(context).saveUser(user);

                // Read all items from current logout queue and put them in the update state queue
                if (!TextUtils.isEmpty(getStringOrEmpty("logoutQueue"))) {
                    // Each name in the old logout queue becomes a key mapped to DEREGISTRATION and
                    // the old values are dropped, e.g. {"a":1,"b":2} becomes
                    // {"a":DEREGISTRATION,"b":DEREGISTRATION}. For "{}", names() returns null, the
                    // loop throws, the error is logged and an empty "{}" queue is still written.
                    JSONObject queue = new JSONObject();
                    try {
                        JSONObject existingLogoutQueue = new JSONObject(getInstance(context).getStringOrEmpty("logoutQueue"));
                        for (int i = 0; i < existingLogoutQueue.names().length(); i++) {
                            queue.put(existingLogoutQueue.names().getString(i), EngageRegistrationEvent.DEREGISTRATION);
                        }
                    } catch (Exception ex) {
                        Log.e("ENGAGE-Preferences", "Error converting failed logout failed queue to update state queue", ex);
                    }

                    // Overwrites any existing updateStateQueue rather than merging with it.
                    getInstance(context).putString2("updateStateQueue", queue.toString());
                }

                // "imageQueue" is removed without being migrated, and "appVersion" is not removed
                // because getAppVersion still reads it.
                clearLegacyKeys();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Missing keys read as 0.
     */
    private int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    private void clearLegacyKeys() {
        remove2("userId");
        remove2("registrationStatus");
        remove2("registrationRetry");
        remove2("campaign");
        remove2("delayedQueue");
        remove2("imageQueue");
        remove2("activeNotifications");
        remove2("osVersion");
        remove2("pushEnabled");
        remove2("pushToken");
        remove2("sdkVersion");
        remove2("logoutQueue");
    }

    /**
     * Stored as epoch milliseconds.
     */
    private void setLastIndexDate(long ts) {
        prefs.edit().putLong("lastIndexDate", ts).apply();
    }

    /**
     * Uses the same "User-<id>" key as setUser, getUser and removeUser, but writes asynchronously.
     */
    final void saveUser(User user) {
        putString2(String.format("User-%s", user.getUserId()), user.toJson().toString());
    }

    final void putString2(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * One-shot: a parsed request is removed, so a second call returns null. If parsing fails, the
     * key stays and null is returned.
     */
    final AppInstallRequest getAppUpdateRequest(Context mContext) {
        if (prefs.contains("appUpdateRequest")) {
            try {
                AppInstallRequest req = AppInstallRequest.fromJson(mContext, getStringOrEmpty("appUpdateRequest"));
                remove2("appUpdateRequest");

                return req;
            } catch (JSONException e) {
                Log.e("ENGAGE-Preferences", "Error retrieving App Update Request from cache", e);
            }
        }

        return null;
    }

    /**
     * A missing key passes "" to sanitizeVersion.
     */
    final String getAppVersion() {
        return EngageUtil.sanitizeVersion(getStringOrEmpty("appVersion"));
    }

    /**
     * Returns null when the key is missing, unlike getStringOrEmpty.
     */
    final String getString2(String key) {
        return prefs.getString(key, null);
    }

    /**
     * The last-authenticated pointer is cleared only if it names this same user.
     */
    final void removeUser(UUID userId) {
        remove2(String.format("User-%s", userId));

        // Remove user from last authenticated preference to make sure it doesn't cause issues down line
        clearLastAuthenticatedUserId(userId);
    }

    /**
     * Any failure, including a missing key (which parses "" and throws), returns null.
     */
    final AuthToken getAuthToken() {
        try {
            return new AuthToken(new JSONObject(getStringOrEmpty("authToken")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The context is used only when an instance has to be created; later calls return the cached
     * one.
     */
    public static EnginePreferences getInstance(Context context) {
        if (sInstance == null || sInstance.prefs == null) {
            // Double-checked locking, maybe we aren't the first to get here though...
            synchronized (EnginePreferences.class) {
                if (sInstance == null || sInstance.prefs == null) {
                    sInstance = new EnginePreferences(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * The first stored link wins; later calls are ignored until getPendingSmartLink(true) removes
     * it.
     */
    final void setPendingSmartLink(String smartLink) {
        if (!prefs.contains("pendingSmartLink")) {
            putString2("pendingSmartLink", smartLink);
        }
    }

    /**
     * Matches by substring over every key, so any key containing "User-<id>" counts. A null id
     * returns false without scanning.
     */
    final boolean hasUser(UUID userId) {
        if (userId != null) {
            // Parse outs all the preferences and check if we have this user registered
            for (String key : prefs.getAll().keySet()) {
                if (key.contains(String.format("User-%s", userId.toString()))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A missing key makes getString2 return null, UUID.fromString throws, and null is returned.
     */
    final UUID getDeviceInstanceId() {
        try {
            return UUID.fromString(getString2("deviceInstanceId"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MODE_PRIVATE keeps the file to this app's uid.
     */
    private EnginePreferences(Context context) {
        this();
        prefs = context.getSharedPreferences("com.cybemex.engage", Context.MODE_PRIVATE);
    }

    /**
     * Set once; only clearPreferences removes it here, so later links never replace the first.
     */
    final void setFirstSmartLink(String smartLink) {
        if (!prefs.contains("firstSmartLink")) {
            putString2("firstSmartLink", smartLink);
        }
    }

    /**
     * Null removes the key rather than storing the text "null".
     */
    final void setLastAuthenticatedUserId(UUID userId) {
        if (userId == null) {
            remove2("lastAuthenticatedUserId");
        }
        else {
            prefs.edit().putString("lastAuthenticatedUserId", userId.toString()).apply();
        }
    }

    /**
     * getLastAuthenticatedUserId may itself store a fallback id before the comparison, so this can
     * write and then remove the key in one call.
     */
    final void clearLastAuthenticatedUserId(UUID userId) {
        if (userId == null) {
            return;
        }

        if (userId.equals(getLastAuthenticatedUserId())) {
            remove2("lastAuthenticatedUserId");
        }
    }

    /**
     * Parses every stored user each call; the null check is needed because getUsers returns null,
     * not an empty list, when there are none.
     */
    final boolean hasUsers() {
        List<User> users = getUsers();
        return users != null && users.size() > 0;
    }

    /**
     * Returns the ids comma-joined, e.g. "id1,id2", or the emptyUuid string when no user exists.
     * Order follows getAll's key set, which has no defined order.
     */
    final String getUserIds() {
        List<String> userIds = new ArrayList<>();

        if (hasUsers() && getUsers() != null) {
            for (User user : getUsers()) {
                userIds.add(user.getUserId().toString());
            }
        }

        if (userIds.size() > 0) {
            return TextUtils.join(",", userIds);
        }

        return EngageUtil.emptyUuid().toString();
    }

    /**
     * Every key containing "User-" is parsed; records where fromJson returns null are skipped with
     * a warning.
     */
    final List<User> getUsers() {
        List<User> users = new ArrayList<>();

        // Parse all the preferences and collect every persisted user
        for (String key : prefs.getAll().keySet()) {
            if (key.contains("User-")) {
                String jsonString = getStringOrEmpty(key);
                User user = User.fromJson(jsonString);

                if (user != null) {
                    users.add(user);
                }
                else {
                    String.format(Locale.US, "Unable to parse Engage User: Key=%s, User=%s", key, jsonString);
                    Log.w("ENGAGE-Preferences", "Unable to parse Engage User");
                }
            }
        }

        // Callers must handle null, which is returned instead of an empty list.
        if (users.size() > 0) {
            return users;
        }
        else {
            return null;
        }
    }

    /**
     * Unlike the request getters, reading does not remove the stored install.
     */
    final AppInstall getAppInstall() {
        if (prefs.contains("appInstall")) {
            try {
                return AppInstall.fromJson(getStringOrEmpty("appInstall"));
            } catch (JSONException e) {
                Log.e("ENGAGE-Preferences", "Error parsing App Install from cache", e);
            }
        }

        return null;
    }

    /**
     * An empty list writes nothing, so previously stored items remain. An exception from any
     * item's toJson aborts the whole write.
     */
    final void setAppIndexItems(List<AppIndexItem> items) {
        if (items.size() > 0) {
            JSONArray list = new JSONArray();

            try {
                for (AppIndexItem item : items) {
                    list.put(item.toJson());
                }

                if (list.length() > 0) {
                    prefs.edit().putString("appIndexItems", list.toString()).apply();
                }
            } catch (Exception e) {
                Log.e("ENGAGE-Preferences", "Error setting app index items", e);
            }
        }
    }

    /**
     * Reading leaves the stored link in place.
     */
    final SmartLink getFirstSmartLink() {
        if (prefs.contains("firstSmartLink")) {

            try {
                return new SmartLink(getStringOrEmpty("firstSmartLink"));
            } catch (JSONException e) {
                Log.e("ENGAGE-Preferences", "Error retrieving first SmartLink from cache", e);
            }
        }

        return null;
    }

    /**
     * The id must be non-null, since toString is called on it.
     */
    final void setReferrerUserId(UUID referrerUserId) {
        putString2("referrerUserId", referrerUserId.toString());
    }

    /**
     * Sets sInstance only if none exists, then migrates through this instance's prefs, which must
     * already be open.
     */
    final void init(Context context) {
        if (sInstance == null) {
            sInstance = new EnginePreferences(context);
        }

        restoreUser(context);
    }

    final boolean isInstallReferrerProcessed() {
        return prefs.getBoolean("processedInstallReferrer", false);
    }

    /**
     * A stored but malformed id returns null and is left in place. With no key, the first user
     * from getUsers is used only if AUTHENTICATED, and is then stored, so this read can write.
     */
    final UUID getLastAuthenticatedUserId() {
        UUID userId = null;

        // If we have none then, set it to one of our current users
        if (prefs.contains("lastAuthenticatedUserId")) {
            try {
                userId = UUID.fromString(getStringOrEmpty("lastAuthenticatedUserId"));
            } catch (Exception e) {
                String.format(Locale.US, "Error parsing Last Authentication UserId UUID=%s", getStringOrEmpty("lastAuthenticatedUserId"));
            }
        }
        else {
            List<User> users = getUsers();

            // Restore last authenticated user preference if we don't have and we have users persisted
            if (users != null && users.size() > 0) {
                User user = users.get(0);

                if (user != null && user.getRegistrationState() == EngageUserState.AUTHENTICATED) {
                    userId = users.get(0).getUserId();
                    setLastAuthenticatedUserId(userId);
                }
            }
        }

        return userId;
    }

    /**
     * Zero, which is also the default for a missing key, means never polled and maps to null.
     */
    final Date getLastPolledDate() {
        long unix = prefs.getLong("lastPolledDate", 0);

        if (unix == 0) {
            return null;
        }

        return new Date(unix);
    }

    final void setLastPolledDateNow() {
        setLastPolledDate(new Date().getTime());
    }

    /**
     * Returns a new list sorted oldest first by sent date. A missing key, an empty array or a
     * JSONException all give an empty list.
     */
    final List<ForegroundInAppPayload> getInAppNotifications() {
        if (prefs.contains("inAppNotifications")) {
            try {
                JSONArray inAppNotifications = new JSONArray(prefs.getString("inAppNotifications", "[]"));

                if (inAppNotifications.length() > 0) {
                    List<ForegroundInAppPayload> notifications = new ArrayList<>();

                    for (int i = 0; i < inAppNotifications.length(); i++) {
                        notifications.add(ForegroundInAppPayload.fromJson(inAppNotifications.getJSONObject(i)));
                    }

                    // Sorting here lets getInAppNotification rely on later entries being newer.
                    Collections.sort(notifications, new Comparator<ForegroundInAppPayload>() {
                        @Override
                        public int compare(ForegroundInAppPayload a, ForegroundInAppPayload b) {
                            return a.getSentDate().compareTo(b.getSentDate());
                        }
                    });

                    return notifications;
                }

            } catch (JSONException e) {
                Log.e("ENGAGE-Preferences", "Error retrieving in app notification from cache", e);
            }
        }

        return new ArrayList<>();
    }

    final void setLastIndexDateNow() {
        setLastIndexDate(new Date().getTime());
    }

    /**
     * Entries for which fromJson returns null are skipped, but any exception discards the whole
     * list and returns empty.
     */
    final List<AppIndexItem> getAppIndexItems() {
        if (prefs.contains("appIndexItems")) {
            try {
                JSONArray indexItems = new JSONArray(prefs.getString("appIndexItems", ""));
                List<AppIndexItem> items = new ArrayList<>();

                for (int i = 0; i < indexItems.length(); i++) {
                    AppIndexItem item = AppIndexItem.fromJson(indexItems.getJSONObject(i));
                    if (item != null)
                        items.add(item);
                }

                return items;
            }
            // Any parse gets wrapped in try/catch for any malformed persisted items
            catch (Exception ignored) {
                Log.e("ENGAGE-Preferences", "Error retrieving app index items");
            }
        }

        return new ArrayList<>();
    }

    /**
     * Reading does not remove the payload; malformed JSON gives null.
     */
    final JSONObject getPendingUnregisteredNotification() {
        if (prefs.contains("pendingUnregisteredNotification")) {
            try {
                return new JSONObject(getString2("pendingUnregisteredNotification"));
            } catch (JSONException e) {
                String.format(Locale.US, "Error retrieving %s", "pendingUnregisteredNotification");
            }
        }

        return null;
    }

    final void setLastPolledDate(long unix) {
        prefs.edit().putLong("lastPolledDate", unix).apply();
    }

    /**
     * With clear false the link stays stored for a later call. On a parse failure it is kept even
     * when clear is true.
     */
    final SmartLink getPendingSmartLink(boolean clear) {
        if (prefs.contains("pendingSmartLink")) {
            try {
                String smartLink = getStringOrEmpty("pendingSmartLink");
                SmartLink link = new SmartLink(smartLink);

                if (clear) {
                    remove2("pendingSmartLink");
                }

                return link;
            } catch (JSONException e) {
                Log.e("ENGAGE-Preferences", "Error retrieving pending SmartLink from cache", e);
            }
        }

        return null;
    }

    /**
     * Same as getPendingSmartLink: removal happens only after a successful parse and only when
     * clear is true.
     */
    final AppInstallRequest getAppInstallRequest(Context context, boolean clear) {
        if (prefs.contains("appInstallRequest")) {
            try {
                AppInstallRequest req = AppInstallRequest.fromJson(context, getStringOrEmpty("appInstallRequest"));

                if (clear) {
                    remove2("appInstallRequest");
                }

                return req;
            } catch (JSONException e) {
                Log.e("ENGAGE-Preferences", "Error retrieving App Install Request from cache", e);
            }
        }

        return null;
    }

    /**
     * commit blocks until the value is written, unlike putString2.
     */
    final void putStringSync(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    final void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    final void setPollingEnabled(boolean enabled) {
        prefs.edit().putBoolean("pollingEnabled", enabled).apply();
    }

    /**
     * Null is ignored; the synchronous write means the payload is saved before the method returns.
     */
    final void setPendingUnregisteredNotification(JSONObject payload) {
        if (payload == null)
            return;

        putStringSync("pendingUnregisteredNotification", payload.toString());
    }

    final void setAppInstallRequest(AppInstallRequest request) {
        putString2("appInstallRequest", request.toJson().toString());
    }

    final boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * hasUser scans for the key first; then the exact key is parsed, and any exception gives null.
     */
    final User getUser(UUID userId) {
        if (hasUser(userId)) {
            try {
                return User.fromJson(getStringOrEmpty(String.format("User-%s", userId.toString())));
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    final String getStringOrEmpty(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Same key and body as saveUser, but written synchronously.
     */
    final void setUser(User user) {
        putStringSync(String.format("User-%s", user.getUserId()), user.toJson().toString());
    }

    /**
     * Any failure, including a missing key, returns null.
     */
    final UUID getReferrerUserId() {
        try {
            return UUID.fromString(getString2("referrerUserId"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keys are each payload's own userId joined directly with its channelId. For user "u1",
     * channel "promo" gives "u1promo" and an empty channel gives "u1". Lookups use the userId
     * argument, so only that user's payloads can match.
     */
    final ForegroundInAppPayload getInAppNotification(UUID userId, String channelId) {
        // The list is oldest first and TreeMap.put replaces, so when two payloads give the same
        // key, the newest one is kept.
        List<ForegroundInAppPayload> foregroundInAppPayloads = getInAppNotifications();

        Map<String, ForegroundInAppPayload> instances = new TreeMap<>();
        for (int i = 0; i < foregroundInAppPayloads.size(); i++) {
            ForegroundInAppPayload payload = foregroundInAppPayloads.get(i);
            instances.put(String.format("%s%s", payload.userId, TextUtils.isEmpty(payload.inAppContent.channelId) ? "" : payload.inAppContent.channelId), payload);
        }

        // The user's payload with no channel, used as a fallback.
        ForegroundInAppPayload defaultNotification = instances.get(userId.toString());
        // For channel "promo" this looks up "u1promo"; if that is missing, the user's no-channel
        // payload "u1" is returned instead.
        ForegroundInAppPayload notification = instances.get(TextUtils.isEmpty(channelId) ? userId.toString() : String.format("%s%s", userId, channelId));

        if (notification == null && defaultNotification != null) {
            notification = defaultNotification;
        }

        return notification;
    }

    final void removeInAppNotification(ForegroundInAppPayload payload) {
        removeInAppNotifications(payload, true, true);
    }

    /**
     * Removes at most one payload: the first whose transactionId and userId both match, or, with
     * collapse, the first sharing a non-empty collapseKey. compare true writes the rest back;
     * false only returns them, so the caller can append before storing.
     */
    final JSONArray removeInAppNotifications(ForegroundInAppPayload payload, boolean compare, boolean collapse) {
        List<ForegroundInAppPayload> foregroundInAppPayloads = getInAppNotifications();

        // Remove this In-App if it already exists, so an existing In-App can be overwritten
        for (int i = 0; i < foregroundInAppPayloads.size(); i++) {
            ForegroundInAppPayload inAppPayload = foregroundInAppPayloads.get(i);

            if ((inAppPayload.transactionId.equals(payload.transactionId) && inAppPayload.userId.equals(payload.userId)) || (collapse && !TextUtils.isEmpty(payload.collapseKey) && payload.collapseKey.equals(inAppPayload.collapseKey))) {
                foregroundInAppPayloads.remove(inAppPayload);
                // The break stops after one removal, even if more entries match.
                break;
            }
        }

        JSONArray notifications = new JSONArray();

        // Loop through the other In-Apps to persist them back to disk without the removed message
        for (ForegroundInAppPayload inAppPayload : foregroundInAppPayloads) {
            notifications.put(inAppPayload.toJson());
        }

        // Re-persist the modified array of In-App to disk and apply
        if (compare)
            prefs.edit().putString("inAppNotifications", notifications.toString()).apply();

        return notifications;
    }

    /**
     * Keeps deviceInstanceId, updateStateQueue and anonymousRegistrationsEnabled; every other key
     * is removed with its own apply.
     */
    final void clearPreferences() {
        for (String key : prefs.getAll().keySet()) {
            if (!key.equals("updateStateQueue")
                    && !key.equals("deviceInstanceId")
                    && !key.equals("anonymousRegistrationsEnabled")) {
                remove2(key);
            }
        }
    }

    /**
     * The earlier entry with the same transaction and user, or the same collapse key, is replaced.
     * The new payload is appended, and reads re-sort by sent date.
     */
    final void addInAppNotification(ForegroundInAppPayload payload) {
        try {
            JSONArray notifications = removeInAppNotifications(payload, false, true);
            notifications.put(payload.toJson());

            prefs.edit().putString("inAppNotifications", notifications.toString()).apply();
        } catch (Exception ex) {
            Log.e("ENGAGE-Preferences", "Error adding In-App notification", ex);
            String.format(Locale.US, "Error adding In-App notification TransactionId=%s, UserId=%s", payload.transactionId, payload.userId);
        }
    }

    /**
     * Asynchronous; a read right after sees the removal, since apply updates the in-memory map
     * first.
     */
    final void remove2(String key) {
        prefs.edit().remove(key).apply();
    }
}
