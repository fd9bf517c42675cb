/*
 * Decides whether and why a device registration must be sent, sends it with Volley, and keeps the
 * stored user record in step with the server. register compares the stored User with the current
 * device state to choose one event. On NO_CHANGE it finishes at once; otherwise it enqueues a task
 * that builds a RegistrationRequest, POSTs it, and lets the success or error listener update
 * preferences, retry or remove the user. updateState enqueues a PATCH for a logout or
 * deregistration. Failed updates are kept as a JSON map under "updateStateQueue", which
 * getFailedStateQueue reads and retryFailedStateUpdates replays. Outcomes are reported through
 * EngageUtil.broadcastRegistrationStatus, and EnginePreferences is the shared state behind every
 * path.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the registration service. Member methods that take no context argument read
 * preferences through the stored context. register and updateState use the context passed to them,
 * except where the state listeners write the failed queue.
 */
final class RegistrationImpl implements RegistrationService {
    /**
     * Used by processPendingUnregisteredNotification, resolveUserId, getFailedStateQueue,
     * retryFailedStateUpdates and the failed-queue writes in the state-update listeners.
     */
    final Context context;

    public RegistrationImpl(Context context) {
        this.context = context;
    }

    /**
     * Builds the request and then copies every map entry into request.tags. A null map leaves tags
     * exactly as the RegistrationRequest constructor set them. A reserved key causes an
     * IllegalArgumentException that is rethrown unchanged, while a JSONException is wrapped in a
     * plain Exception. This lets the caller in register tell BLACKLISTED_TAGS apart from
     * INVALID_TAGS. Entries are visited in the map's own iteration order, so the first bad key
     * stops the loop and the partly filled request is never returned.
     */
    static RegistrationRequest createRegistrationRequest(Context context, UUID userId, String pushToken, EngageRegistrationEvent event, EngageUserState state, String loginId, Map<String, String> map) throws Exception {
        RegistrationRequest request = new RegistrationRequest(context, userId, pushToken, event, state, loginId);
        if (map != null) {
            Iterator mapIterator = map.keySet().iterator();
            while (mapIterator.hasNext()) {
                String key = (String) mapIterator.next();
                String val = map.get(key);
                // The object is created lazily inside the loop, so only a non-empty map replaces
                // whatever tags the constructor left.
                if (request.tags == null) {
                    request.tags = new JSONObject();
                }
                try {
                    if (key != null) {
                        // find() succeeds when the pattern matches anywhere in the key, not only
                        // when it matches the whole key, so any key containing a reserved match is
                        // refused. A null key skips this check and goes straight to put.
                        Matcher tagValidationMatcher = RegistrationRequest.USER_ID_PATTERN.matcher(key);
                        if (tagValidationMatcher.find()) {
                            String tagExceptionMsg = String.format(Locale.US, "The '%s' tag is reserved and cannot be used", key);
                            throw new IllegalArgumentException(tagExceptionMsg);
                        }
                    }
                    // With org.json on Android, a null value removes the mapping instead of
                    // storing a null.
                    request.tags.put(key, val);
                } catch (JSONException e) {
                    // Only JSON failures reach this branch. The reserved-key exception thrown
                    // above is not a JSONException, so it passes to the next catch.
                    Log.e(RegistrationRequest.TAG2, String.format(Locale.US, "Error adding Tag=%s", key), e);
                    throw new Exception(String.format("Invalid tag: %s", key), e);
                } catch (IllegalArgumentException e) {
                    Log.e(RegistrationRequest.TAG2, null, e);
                    throw e;
                }
            }
        }
        return request;
    }

    /**
     * Any exception from the RegistrationResponse constructor becomes a response with status
     * FAILED. Both paths return an object, so callers can read registrationStatus without a null
     * check.
     */
    static RegistrationResponse parseRegistrationResponse(final Context context, JSONObject json) {
        String.format("Registration Response=%s", json);
        try {
            return new RegistrationResponse(context, json);
        } catch (Exception unused) {
            return new RegistrationResponse(EngageRegistrationStatus.FAILED);
        }
    }

    /**
     * Handles a notification stored for a user who was not yet registered. If its "userId" equals
     * the given user's id string, the payload is handed to NotificationImpl.onPayload. Otherwise
     * two delivery receipts are queued, "Delivered" and then "Pending_Notification_Mismatch", and
     * the stored entry is removed. A null user, or nothing stored, means no action.
     */
    final void processPendingUnregisteredNotification(User user) {
        JSONObject pendingJson;
        if (user != null && (pendingJson = EnginePreferences.getInstance(this.context).getPendingUnregisteredNotification()) != null) {
            String registeredUserId = pendingJson.optString("userId");
            // optString returns "" when "userId" is absent. A stored entry without that field
            // therefore never matches and takes the drop branch.
            if (user.getUserId().toString().equals(registeredUserId)) {
                new NotificationImpl(context).onPayload(pendingJson);
                String.format(Locale.US, "Processed %s, JSON=%s", "pendingUnregisteredNotification", pendingJson);
            } else {
                String.format(Locale.US, "%s UserId=%s does not match registered UserId=%s. Dropping notification", "pendingUnregisteredNotification", registeredUserId, user.getUserId());
                String internalTag = "ENGAGE-RegistrationImpl";
                try {
                    // If the payload cannot be parsed, no receipts are sent. The catch only logs,
                    // so the stored entry below is still removed, and a bad entry is dropped
                    // instead of being retried on every call.
                    BasePayload2 payload = BasePayload2.fromJson(pendingJson, BasePayload2.class);
                    if (payload != null) {
                        DeliveryReceipt deliveredResponse = new DeliveryReceipt(context, "Delivered", payload);
                        DeliveryReceipt dropResponse = new DeliveryReceipt(context, "Pending_Notification_Mismatch", payload);
                        DeliveryReceiptSender sender = new DeliveryReceiptSenderImpl();
                        sender.queue(context, deliveredResponse);
                        sender.queue(context, dropResponse);
                    }
                } catch (Exception e) {
                    String.format(Locale.US, "Error processing mismatched pending notification DR. Payload=%s", pendingJson);
                    Log.w(internalTag, "Error processing mismatched pending notification DR");
                }
                // This removal runs after both the success and failure paths of the receipt step.
                EnginePreferences.getInstance(this.context).remove2("pendingUnregisteredNotification");
            }
        }
    }

    /**
     * Picks exactly one event by testing conditions in a fixed order, and the first match wins.
     * The order is: first anonymous registration, new authenticated state, push disabled, push
     * enabled, token changed, app version, OS version, SDK version, then locale, staleness or no
     * change. Example: a stored user with pushEnabled true, whose notifications are now off and
     * whose app version also changed, gets PUSH_DISABLED only. The app-version difference is not
     * reported in that call.
     */
    @Override
    public void register(Context context, UUID userId, EngageUserState state, User gotPrefUser, String loginId, Map<String, String> map) {
        EngageRegistrationEvent event;
        // The flag stays set until the NO_CHANGE return below clears it, or until one of the
        // network listeners does.
        Engage.setRegistering(true);
        if (gotPrefUser == null && EngageUserState.ANONYMOUS.equals(state)) {
            // Reached only when no user is stored and the caller asks for ANONYMOUS.
            event = EngageRegistrationEvent.ANONYMOUS_REGISTRATION;
            String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.ANONYMOUS_REGISTRATION);
        } else if ((gotPrefUser == null || !state.equals(gotPrefUser.getRegistrationState())) && EngageUserState.AUTHENTICATED.equals(state)) {
            // Covers both an AUTHENTICATED request with no stored user and a stored user whose
            // saved state differs. Example: a stored ANONYMOUS user who now registers as
            // AUTHENTICATED gets NEW_REGISTRATION.
            event = EngageRegistrationEvent.NEW_REGISTRATION;
            String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.NEW_REGISTRATION);
        } else if (gotPrefUser != null && gotPrefUser.pushEnabled && !EngageUtil.isNotificationEnabled(context)) {
            event = EngageRegistrationEvent.PUSH_DISABLED;
            String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.PUSH_DISABLED);
        } else if (gotPrefUser != null && !gotPrefUser.pushEnabled && EngageUtil.isNotificationEnabled(context)) {
            event = EngageRegistrationEvent.PUSH_ENABLED;
            String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.PUSH_ENABLED);
        } else if (!(TextUtils.isEmpty(gotPrefUser.pushToken) || TextUtils.isEmpty(Engage.getPushToken()) || EngageUtil.sha512Hex(Engage.getPushToken()).equalsIgnoreCase(gotPrefUser.pushToken))) {
            event = EngageRegistrationEvent.PUSH_TOKEN_CHANGED;
            String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.PUSH_TOKEN_CHANGED);
        } else if (!EngageUtil.getAppVersion(context).equalsIgnoreCase(EngageUtil.sanitizeVersion(gotPrefUser.appVersion))) {
            event = EngageRegistrationEvent.APP_VERSION_CHANGED;
            String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.APP_VERSION_CHANGED);
            ActiveNotificationManager.clearStaleNotifications(context, gotPrefUser);
        } else if (!EngageUtil.getOsVersion().equalsIgnoreCase(gotPrefUser.osVersion)) {
            event = EngageRegistrationEvent.OS_VERSION_CHANGED;
            String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.OS_VERSION_CHANGED);
        } else if (!EngageUtil.getSdkVersion().equalsIgnoreCase(gotPrefUser.sdkVersion)) {
            event = EngageRegistrationEvent.SDK_VERSION_CHANGED;
            String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.SDK_VERSION_CHANGED);
        } else if (TextUtils.isEmpty(gotPrefUser.locale) || EngageUtil.getLanguage2().equalsIgnoreCase(gotPrefUser.locale)) {
            // Stale means a nonzero timestamp whose age is not below
            // Constants.Engage.expiryMillis. Example: registered at time T and checked at exactly
            // T + expiryMillis gives an age equal to the limit, so the check `< expiryMillis`
            // fails and the registration is stale. A timestamp of 0 is never stale.
            boolean isRegistrationStale = !(gotPrefUser.registrationTimestamp == 0 || System.currentTimeMillis() - gotPrefUser.registrationTimestamp < Constants.Engage.expiryMillis);
            if (isRegistrationStale) {
                String.format("Stale registration. Last registered Date=%s, Threshold=%d days", Constants.Engage.dateFormat.format(new Date(gotPrefUser.registrationTimestamp)), 30);
            }
            if (isRegistrationStale) {
                event = EngageRegistrationEvent.STALE_REGISTRATION;
                String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.STALE_REGISTRATION);
            } else {
                event = EngageRegistrationEvent.NO_CHANGE;
                String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.NO_CHANGE);
            }
        } else {
            // Reached when the stored locale is non-empty and differs from
            // EngageUtil.getLanguage2().
            event = EngageRegistrationEvent.LOCALE_CHANGED;
            String.format(Locale.US, "Registration Event=%s", EngageRegistrationEvent.LOCALE_CHANGED);
        }
        // NO_CHANGE sends nothing to the server. It records the last authenticated user, delivers
        // any pending notification, clears the registering flag and broadcasts NO_CHANGE with the
        // SUCCESS message.
        if (event == EngageRegistrationEvent.NO_CHANGE) {
            if (state == EngageUserState.AUTHENTICATED && gotPrefUser != null) {
                EnginePreferences.getInstance(context).setLastAuthenticatedUserId(gotPrefUser.getUserId());
            }
            processPendingUnregisteredNotification(gotPrefUser);
            Engage.setRegistering(false);
            EngageUtil.broadcastRegistrationStatus(context, EngageRegistrationStatus.NO_CHANGE, gotPrefUser, event, EngageMessage.SUCCESS);
            return;
        }
        // Copies the arguments into final locals so the anonymous Runnable and its inner listener
        // classes can read them after register has returned.
        final EngageRegistrationEvent tempEventName = event;
        final Context tempContext = context;
        final UUID tempUserId = userId;
        final User tempUser = gotPrefUser;
        final EngageUserState tempState = state;
        final String tempLoginId = loginId;
        final Map tempTagPayload = map;
        // The task is typed REGISTRATION and only runs once Engage executes it after enqueueTask
        // at the end of this method.
        Engage.EngageTask registrationT = new Engage.EngageTask(Constants.Engage.RequestType.REGISTRATION);
        registrationT.runnable = new Runnable() {
            /** 401 requeues so far; after five, a 401 goes on to the retry counting below. */
            int authRetries;
            // Resolves the user id when none was given, falls back to "Unknown" for a missing push
            // token, builds the request, then posts it. Any failure while preparing broadcasts
            // FAILED and returns before a request is sent.
            public void run() {
                UUID registerUserId = tempUserId;
                RegistrationRequest request;
                try {
                    if (registerUserId == null) {
                        // This can block for up to about ten seconds, and it may return null. The
                        // request is then built with that null id.
                        registerUserId = resolveUserId(tempUser);
                    }
                    String pushToken = Engage.getPushToken();
                    if (TextUtils.isEmpty(pushToken)) {
                        pushToken = "Unknown";
                        Log.w("ENGAGE-RegistrationImpl", "Failed to retrieve FCM push token");
                    }
                    try {
                        request = createRegistrationRequest(tempContext, registerUserId, pushToken, tempEventName, tempState, tempLoginId, tempTagPayload);
                    } catch (IllegalArgumentException e) {
                        EngageUtil.broadcastRegistrationStatus(tempContext, EngageRegistrationStatus.FAILED, (User) null, tempEventName, EngageMessage.BLACKLISTED_TAGS);
                        return;
                    } catch(Exception es) {
                        EngageUtil.broadcastRegistrationStatus(tempContext, EngageRegistrationStatus.FAILED, (User) null, tempEventName, EngageMessage.INVALID_TAGS);
                        return;
                    }
                } catch (Exception e) {
                    // Catches failures outside request building. Example: a malformed stored
                    // smart-link id makes UUID.fromString throw inside resolveUserId, and that
                    // ends here as ERROR.
                    EngageUtil.broadcastRegistrationStatus(tempContext, EngageRegistrationStatus.FAILED, null, tempEventName, EngageMessage.ERROR);
                    return;
                }
                RequestQueue queue = ApiHelper.getInstance(tempContext).getRequestQueue();
                // The error listener is given this same Runnable instance, so a requeued 401 run
                // keeps counting in the same authRetries field.
                RegistrationJsonRequest registrationRequest = new RegistrationJsonRequest(Constants.Engage.registrationUrl, request.toJson(tempContext), new RegistrationSuccessListener(request), new RegistrationErrorListener(request, this));
                // A NEW_REGISTRATION keeps the retry policy that Volley's request has by default.
                // Every other event uses EngageUtil's policy.
                if (tempEventName != EngageRegistrationEvent.NEW_REGISTRATION) {
                    registrationRequest.setRetryPolicy(EngageUtil.getDefaultRetryPolicy());
                }
                queue.add(registrationRequest);
            }

            // Handles an HTTP response that Volley delivered as a JSONObject and turns the parsed
            // status into stored user state and a broadcast.
            final class RegistrationSuccessListener implements Response.Listener {
                private RegistrationRequest request;
                RegistrationSuccessListener(RegistrationRequest request) {
                    this.request = request;
                }
                /**
                 * Parses first, so a body the RegistrationResponse constructor cannot read is
                 * treated as FAILED. It then updates or creates the user, saves it, handles
                 * pending notifications for authenticated users and broadcasts the status, always
                 * with the SUCCESS message.
                 */
                public void onResponse(Object response) {
                    JSONObject responseJson = (JSONObject) response;
                    RegistrationResponse rr = parseRegistrationResponse(tempContext, responseJson);
                    Engage.setRegistering(false);
                    Log.i("ENGAGE-RegistrationImpl", String.format("Registration Status=%s", rr.registrationStatus));
                    User registeredUser = tempUser;
                    if (rr.registrationStatus == EngageRegistrationStatus.SUCCESS) {
                        // A first registration has no stored user, so a new User is created to
                        // hold the server's answer.
                        if (registeredUser == null) {
                            registeredUser = new User();
                        }
                        // A success resets the failure counter that the error listener uses to
                        // limit automatic re-registration.
                        registeredUser.registrationRetry = 0;
                        registeredUser.registrationState = request.state;
                        // The id sent by the server wins. When none is returned, the existing id
                        // is kept.
                        if (rr.userId != null) {
                            registeredUser.userId = rr.userId;
                        }
                        // The app version is stored both as a separate preference and on the user
                        // record.
                        EnginePreferences.getInstance(tempContext).putString2("appVersion", request.applicationVersion);
                        registeredUser.appVersion = request.applicationVersion;
                        registeredUser.osVersion = request.osVersion;
                        registeredUser.pushEnabled = request.pushEnabled;
                        // Only the hash is stored. The token comparison in register hashes the
                        // current token the same way.
                        registeredUser.pushToken = EngageUtil.sha512Hex(request.pushToken);
                        registeredUser.sdkVersion = request.sdkVersion;
                        registeredUser.locale = EngageUtil.getLanguage2();
                        // Starts the staleness window that register checks against
                        // Constants.Engage.expiryMillis.
                        registeredUser.registrationTimestamp = System.currentTimeMillis();
                        if (registeredUser.campaign != null) {
                            registeredUser.campaign = null;
                        }
                        // Once authenticated, the referrer and smart-link ids are removed so that
                        // resolveUserId cannot reuse them for a later anonymous registration.
                        if (request.state == EngageUserState.AUTHENTICATED) {
                            EnginePreferences.getInstance(tempContext).remove2("referrerUserId");
                            EnginePreferences.getInstance(tempContext).remove2("temporarySmartLinkUserId");
                            EnginePreferences.getInstance(tempContext).setLastAuthenticatedUserId(registeredUser.getUserId());
                        }
                        InAppNotificationManager.getInstance();
                        // Applies polling settings from this response's in-app notification data.
                        InAppNotificationManager.applyPollingSettings(tempContext, rr.inAppNotificationResponse);
                    } else if (rr.registrationStatus == EngageRegistrationStatus.FAILED && registeredUser != null) {
                        // Only a FAILED status with an existing user counts as a retry. Other
                        // non-success statuses change no counter.
                        registeredUser.registrationRetry++;
                    }
                    // This runs for every status when there is a user, so a FAILED response also
                    // persists the incremented retry count.
                    if (registeredUser != null) {
                        EnginePreferences.getInstance(tempContext).saveUser(registeredUser);
                    }
                    if (request.state == EngageUserState.AUTHENTICATED) {
                        // processPendingUnregisteredNotification returns without action for a null
                        // user, so a non-success answer without a user is harmless here.
                        processPendingUnregisteredNotification(registeredUser);
                    }
                    EngageUtil.broadcastRegistrationStatus(tempContext, rr.registrationStatus, registeredUser, request.event, EngageMessage.SUCCESS);
                }
            }

            // Handles transport and HTTP failures of the registration POST. It chooses between
            // reporting, removing the user, requeueing on auth errors and bounded re-registration.
            final class RegistrationErrorListener implements Response.ErrorListener {
                private RegistrationRequest request;
                private Runnable request_runnable;
                RegistrationErrorListener(RegistrationRequest request, Runnable request_runnable) {
                    this.request = request;
                    this.request_runnable = request_runnable;
                }
                /**
                 * The checks run in order: SSL handshake cause, no connection, timeout, then HTTP
                 * status. The first three broadcast FAILED and return without touching the retry
                 * counter.
                 */
                public void onErrorResponse(VolleyError error) {
                    Engage.setRegistering(false);
                    String internalTag = "ENGAGE-RegistrationImpl";
                    String errMsg = error.getMessage();
                    Log.w(internalTag, String.format(Locale.US, "Registration failed Error=%s", errMsg));
                    // The SSL check looks at getCause(), so it catches a handshake failure wrapped
                    // inside any VolleyError type.
                    if (error.getCause() instanceof SSLHandshakeException) {
                        EngageUtil.broadcastRegistrationStatus(tempContext, EngageRegistrationStatus.FAILED, tempUser, this.request.event, EngageMessage.SSL_HANDSHAKE_FAILED);
                        return;
                    } else if (error instanceof NoConnectionError) {
                        EngageUtil.broadcastRegistrationStatus(tempContext, EngageRegistrationStatus.FAILED, tempUser, this.request.event, EngageMessage.NO_CONNECTION);
                        return;
                    } else {
                        if (error instanceof TimeoutError) {
                            EngageUtil.broadcastRegistrationStatus(tempContext, EngageRegistrationStatus.FAILED, tempUser, this.request.event, EngageMessage.ERROR);
                            return;
                        } else if (!(error == null || error.networkResponse == null)) {
                            Log.i(internalTag, String.format("Engage registration Status=%s, StatusCode=%d", EngageRegistrationStatus.FAILED, error.networkResponse.statusCode));
                            int statusCode = error.networkResponse.statusCode;
                            // 409 returns silently with no broadcast. 410 removes the user and
                            // broadcasts REMOVED. Any other status falls through to a FAILED
                            // broadcast and the retry counting below.
                            if (statusCode != 401) {
                                if (statusCode != 409) {
                                    if (statusCode == 410) {
                                        Log.w(internalTag, "Engage user is no longer valid. Removing user");
                                        String.format(Locale.US, "Engage user Id=%s is no longer valid on the server. Removing user from the preferences", this.request.userId);
                                        if (tempUser != null) {
                                            // Notifications are cleared only when a user record
                                            // was passed in. Removal by the request's userId
                                            // happens either way.
                                            ActiveNotificationManager.cancelAllNotifications(tempContext, "User_Removed", tempUser);
                                            InAppNotificationManager.getInstance().dismissForUser(tempContext, tempUser.getUserId(), "User_Removed");
                                        }
                                        EnginePreferences.getInstance(tempContext).removeUser(this.request.userId);
                                        EngageUtil.broadcastRegistrationStatus(tempContext, EngageRegistrationStatus.REMOVED, tempUser, this.request.event, EngageMessage.ERROR);
                                        return;
                                    }
                                } else {
                                    String.format(Locale.US, "A duplicated anonymous registration was attempted and was blocked by the server. Do not retry. UserId=%s", this.request.userId);
                                    Log.i(internalTag, String.format(Locale.US, "Duplicate %s registration", new Object[]{EngageUserState.ANONYMOUS}));
                                    return;
                                }
                            } else if (authRetries++ < 5) {
                                // Drop the auth token and queue the registration again
                                EnginePreferences.getInstance(tempContext).remove2("authToken");
                                // The check `authRetries++ < 5` passes for the values 0 through 4,
                                // so up to five requeues happen. On the sixth 401 the counter
                                // reads 5, and the code falls through to the retry counting below.
                                Constants.Engage.RequestType jobType = Constants.Engage.RequestType.REGISTRATION;
                                // Wraps the same Runnable, so the whole request is rebuilt with
                                // fresh data and run again.
                                Engage.EngageTask retryTask = new Engage.EngageTask(this.request_runnable);
                                retryTask.jobType = jobType;
                                Engage.enqueueTask(retryTask);
                                return;
                            }
                            // A 401 broadcasts nothing, because the re-run task reports the
                            // outcome. It returns before the retry counting below unless requeued
                            // five times already.
                            if (401 != error.networkResponse.statusCode) {
                                EngageUtil.broadcastRegistrationStatus(tempContext, EngageRegistrationStatus.FAILED, tempUser, this.request.event, EngageMessage.ERROR);
                            }
                        }
                    }
                    // Reached after a non-409, non-410 HTTP error, a sixth 401, or an error with
                    // no network response. Each time, the stored user's counter grows and is
                    // saved. A fresh register runs only while the new count is below 2. Example: 0
                    // becomes 1 and triggers register; the next failure makes it 2 and stops.
                    if (EnginePreferences.getInstance(tempContext).hasUser(tempUserId)) {
                        User user = tempUser;
                        user.registrationRetry++;
                        EnginePreferences.getInstance(tempContext).saveUser(user);
                        if (tempUser.registrationRetry < 2) {
                            // A new register call evaluates the event again instead of resending
                            // this same request.
                            Engage.register(request.userId, request.state);
                        }
                    }
                }
            }

            // A JSON POST to the registration URL that sends the headers ApiHelper currently
            // returns.
            final class RegistrationJsonRequest extends JsonObjectRequest {

                /**
                 * Headers are read from ApiHelper whenever Volley asks for them, so a run requeued
                 * after "authToken" is removed builds its headers afresh.
                 */
                @Override
                public Map<String, String> getHeaders() {
                    return ApiHelper.getInstance(tempContext).getHeaders();
                }

                /**
                 * POST is fixed here, and the URL and body come from the caller in run.
                 */
                RegistrationJsonRequest(String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
                    // Headers are fetched from ApiHelper for every request.
                    super(Request.Method.POST, url, jsonRequest, listener, errorListener);
                }
            }
        };
        // Only enqueues the task. The result arrives later through the broadcast, not through a
        // return value.
        Engage.enqueueTask(registrationT);
    }

    /**
     * Clears the user's notifications at once if the user is stored, then enqueues a PATCH of the
     * event, active flag, SDK version and OS for this device. Success removes the user from the
     * failed queue and applies a logout or deregistration locally. Many errors add the user to
     * that queue for retryFailedStateUpdates.
     */
    @Override
    public void updateState(Context context, User user, EngageRegistrationEvent eventName, boolean active) {
        String.format(Locale.US, "Updating State for UserId=%s, NewState=%s, Active=%s", user.getUserId(), eventName, Boolean.valueOf(active));
        // Notifications are cleared before the network call, so they are gone even if the update
        // later fails.
        if (EnginePreferences.getInstance(context).hasUser(user.getUserId())) {
            NotificationImpl.clearUserNotifications(context, eventName, user);
        }

        // A task whose listeners get this Runnable, so an auth failure can rerun the whole PATCH.
        Engage.EngageTask stateT = new Engage.EngageTask(new Runnable() {
            public void run() {
                try {
                    // Any exception while building the body or the URL broadcasts FAILED with
                    // ERROR, and nothing is sent or queued.
                    RequestQueue requestQueue = ApiHelper.getInstance(context).getRequestQueue();
                    JSONObject request = new JSONObject();
                    request.put("event", eventName);
                    request.put("active", active);
                    request.put("sdkVersion", EngageUtil.getSdkVersion());
                    request.put("os", "Android");
                    JSONObject finalRequest = request;
                    EnginePreferences.getInstance(context);
                    // Produces "<registrationUrl>/<userId>/devices/<deviceInstanceId>". The device
                    // instance id comes from preferences.
                    String urlString = String.format("%s/%s/devices/%s", Constants.Engage.registrationUrl, user.getUserId(), EnginePreferences.getInstance(context).getDeviceInstanceId());
                    String.format("URL=%s, Request=%s ", urlString, finalRequest);
                    StateUpdateRequest stateUpdateRequest = new StateUpdateRequest(urlString, request, new StateUpdateSuccessListener(), new StateUpdateErrorListener(finalRequest, this));
                    // Unlike registration, every state update uses EngageUtil's retry policy.
                    stateUpdateRequest.setRetryPolicy(EngageUtil.getDefaultRetryPolicy());
                    requestQueue.add(stateUpdateRequest);
                } catch (Exception e) {
                    EngageUtil.broadcastRegistrationStatus(context, EngageRegistrationStatus.FAILED, user, eventName, EngageMessage.ERROR);
                }
            }

            // Same header source as registration, but the request uses PATCH.
            final class StateUpdateRequest extends JsonObjectRequest {

                @Override
                public Map<String, String> getHeaders() {
                    return ApiHelper.getInstance(context).getHeaders();
                }

                StateUpdateRequest(String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
                    super(Request.Method.PATCH, url, jsonRequest, listener, errorListener);
                }
            }

            // Listener class
            final class StateUpdateSuccessListener implements Response.Listener {
                /**
                 * Only a body whose "statusCode" field is 200 counts as success. optInt gives 0
                 * when the field is missing, and then nothing is saved or broadcast.
                 */
                public void onResponse(Object response) {
                    JSONObject responseObj = (JSONObject) response;
                    Locale locale = Locale.US;
                    String.format(locale, "Update State request completed Response=%s", new Object[]{responseObj});
                    Log.i("ENGAGE-RegistrationImpl", "Update State request completed");
                    if (responseObj.optInt("statusCode") == 200) {
                        try {
                            // Rewrites the stored queue without this user. When no entries remain,
                            // the key is removed so getFailedStateQueue finds nothing.
                            Map<String, EngageRegistrationEvent> failedStateQueue = getFailedStateQueue();
                            if (failedStateQueue.containsKey(user.getUserId().toString())) {
                                String.format(locale, "Removing UserId=%s from failed logout/deregistration queue", user.getUserId());
                                failedStateQueue.remove(user.getUserId().toString());
                                JSONObject queueJson = new JSONObject();
                                Iterator queueIterator = failedStateQueue.keySet().iterator();
                                while (queueIterator.hasNext()) {
                                    String key = (String) queueIterator.next();
                                    try {
                                        queueJson.put(key, failedStateQueue.get(key));
                                    } catch (Exception e) {
                                        Log.e("ENGAGE-RegistrationImpl", "Error checking failed logout/deregister queue ", e);
                                    }
                                }
                                if (queueJson.length() > 0) {
                                    EnginePreferences.getInstance(RegistrationImpl.this.context);
                                    EnginePreferences.getInstance(RegistrationImpl.this.context).putString2("updateStateQueue", queueJson.toString());
                                } else {
                                    EnginePreferences.getInstance(RegistrationImpl.this.context).remove2("updateStateQueue");
                                }
                            }
                            // SUCCESS is broadcast before the local updates below. If one of those
                            // throws, the catch then broadcasts FAILED after it.
                            EngageUtil.broadcastRegistrationStatus(context, EngageRegistrationStatus.SUCCESS, user, eventName, EngageMessage.SUCCESS);
                            if (EngageRegistrationEvent.LOGOUT.equals(eventName)) {
                                // A logout keeps the user record but marks it ANONYMOUS and clears
                                // it as the last authenticated user.
                                user.registrationState = EngageUserState.ANONYMOUS;
                                EnginePreferences.getInstance(context).saveUser(user);
                                EnginePreferences.getInstance(context).clearLastAuthenticatedUserId(user.getUserId());
                            } else if (EngageRegistrationEvent.DEREGISTRATION.equals(eventName)) {
                                // A deregistration removes the user and its in-app notifications.
                                EnginePreferences.getInstance(context).removeUser(user.getUserId());
                                InAppNotificationManager.getInstance().dismissForUser(context, user.getUserId(), "Deregister_Cleared");
                                // The default for anonymousRegistrationsEnabled is true. When no
                                // users remain and Engage is not shut down, preferences are
                                // cleared and a new anonymous registration with a null id is
                                // started.
                                if (EnginePreferences.getInstance(context).getBoolean("anonymousRegistrationsEnabled", true) && EnginePreferences.getInstance(context).getUsers() == null && !Engage.isShutdown()) {
                                    EnginePreferences.getInstance(context).clearPreferences();
                                    Engage.register(null, EngageUserState.ANONYMOUS);
                                }
                            }
                        } catch (Exception e) {
                            Log.i("ENGAGE-RegistrationImpl", "Error processing logout/de-registration response ");
                            EngageUtil.broadcastRegistrationStatus(context, EngageRegistrationStatus.FAILED, user, eventName, EngageMessage.ERROR);
                        }
                    }
                }
            }

            // Error Listener class
            final class StateUpdateErrorListener implements Response.ErrorListener {
                /**
                 * The body that was sent is kept for the log message, and the Runnable for
                 * requeueing after a 401.
                 */
                private JSONObject request;
                private Runnable request_runnable;
                StateUpdateErrorListener(JSONObject request, Runnable request_runnable) {
                    this.request = request;
                    this.request_runnable = request_runnable;
                }
                /**
                 * An SSL handshake cause broadcasts and returns without queueing. No connection
                 * and timeout go straight to the queue branch at the end. Other errors with a
                 * network response are handled by status code and then queued.
                 */
                public void onErrorResponse(VolleyError error) {
                    Locale locale = Locale.US;
                    String.format(locale, "Error updating user state Request=%s", new Object[]{request});
                    Log.i("ENGAGE-RegistrationImpl", "Error updating user state");
                    if (error.getCause() instanceof SSLHandshakeException) {
                        EngageUtil.broadcastRegistrationStatus(context, EngageRegistrationStatus.FAILED, user, eventName, EngageMessage.SSL_HANDSHAKE_FAILED);
                        return;
                    }
                    if (!(error instanceof NoConnectionError) && !(error instanceof TimeoutError)) {
                        if (error != null && error.networkResponse != null) {
                            String.format("Error in deregister request : %s", error.getMessage());
                            int statusCode = error.networkResponse.statusCode;
                            // 401 requeues the same PATCH. 404 and 410 both remove the user
                            // locally and broadcast REMOVED.
                            if (statusCode != 401) {
                                if (statusCode != 404) {
                                    if (statusCode == 410) {
                                        Log.w("ENGAGE-RegistrationImpl", "Engage user is no longer valid. Removing user");
                                        String.format(locale, "Engage userId=%s is no longer valid on the server. Removing user from the preferences", user.getUserId());
                                        ActiveNotificationManager.cancelAllNotifications(context, "User_Removed", user);
                                        InAppNotificationManager.getInstance().dismissForUser(context, user.getUserId(), "User_Removed");
                                        EnginePreferences.getInstance(context).removeUser(user.getUserId());
                                        EngageUtil.broadcastRegistrationStatus(context, EngageRegistrationStatus.REMOVED, user, eventName, EngageMessage.ERROR);
                                        return;
                                    }
                                } else {
                                    Log.w("ENGAGE-RegistrationImpl", "User Id not found for logout/deregister");
                                    String.format(locale, "Engage userId=%s not found on the server. Removing user from the preferences", user.getUserId());
                                    ActiveNotificationManager.cancelAllNotifications(context, "User_Removed", user);
                                    InAppNotificationManager.getInstance().dismissForUser(context, user.getUserId(), "User_Removed");
                                    EnginePreferences.getInstance(context).removeUser(user.getUserId());
                                    EngageUtil.broadcastRegistrationStatus(context, EngageRegistrationStatus.REMOVED, user, eventName, EngageMessage.ERROR);
                                }
                            } else {
                                // Drop the auth token and queue the state update again
                                EnginePreferences.getInstance(context).remove2("authToken");
                                // The retry task is typed REGISTRATION, like the original state
                                // task.
                                Constants.Engage.RequestType jobType = Constants.Engage.RequestType.REGISTRATION;
                                Engage.EngageTask et = new Engage.EngageTask(request_runnable);
                                et.jobType = jobType;
                                Engage.enqueueTask(et);
                            }
                            // For a 401 the requeued run reports the outcome, so no FAILED
                            // broadcast is sent here.
                            if (401 != error.networkResponse.statusCode) {
                                EngageUtil.broadcastRegistrationStatus(context, EngageRegistrationStatus.FAILED, user, eventName, EngageMessage.ERROR);
                            }
                        }
                        // Adds this user to the failed queue only if absent, so the first failed
                        // event is kept. Example: a failed LOGOUT followed by a failed
                        // DEREGISTRATION for the same user leaves LOGOUT queued.
                        if (user.getUserId() != null) {
                            Map<String, EngageRegistrationEvent> failedStateQueue = getFailedStateQueue();
                            if (!failedStateQueue.containsKey(user.getUserId().toString())) {
                                failedStateQueue.put(user.getUserId().toString(), eventName);
                            } else {
                                String.format("Logout/deregister UserId=%s already exists in failed logout/deregister failed queue. Not adding to queue", user.getUserId());
                            }
                            JSONObject queueJson = new JSONObject();
                            Iterator queueIterator = failedStateQueue.keySet().iterator();
                            while (queueIterator.hasNext()) {
                                String key = (String) queueIterator.next();
                                try {
                                    queueJson.put(key, failedStateQueue.get(key));
                                } catch (Exception exc1) {
                                    Log.e("ENGAGE-RegistrationImpl", "Error adding to failed logout/deregister failed queue ", exc1);
                                }
                            }
                            // The whole map is written back as one JSON object that maps each user
                            // id string to its event.
                            EnginePreferences.getInstance(RegistrationImpl.this.context);
                            EnginePreferences.getInstance(RegistrationImpl.this.context).putString2("updateStateQueue", queueJson.toString());
                        }
                    } else if (user.getUserId() != null) {
                        // For no-connection and timeout errors the user is queued without a
                        // broadcast, because the request can be replayed later.
                        Map<String, EngageRegistrationEvent> failedStateQueue = getFailedStateQueue();
                        if (!failedStateQueue.containsKey(user.getUserId().toString())) {
                            failedStateQueue.put(user.getUserId().toString(), eventName);
                        } else {
                            String.format("Logout/deregister UserId=%s already exists in failed logout/deregister failed queue. Not adding to queue", user.getUserId());
                        }
                        JSONObject queueJson = new JSONObject();
                        Iterator queueIterator = failedStateQueue.keySet().iterator();
                        while (queueIterator.hasNext()) {
                            String key = (String) queueIterator.next();
                            try {
                                queueJson.put(key, failedStateQueue.get(key));
                            } catch (Exception e) {
                                Log.e("ENGAGE-RegistrationImpl", "Error adding to failed logout/deregister failed queue ", e);
                            }
                        }
                        EnginePreferences.getInstance(RegistrationImpl.this.context);
                        EnginePreferences.getInstance(RegistrationImpl.this.context).putString2("updateStateQueue", queueJson.toString());
                    }
                }
            }
        });
        stateT.jobType = Constants.Engage.RequestType.REGISTRATION;
        Engage.enqueueTask(stateT);
    }

    /**
     * A stored user's id is returned at once. Otherwise the method waits, then prefers a referrer
     * id over a temporary smart-link id, and returns null when neither exists.
     */
    final UUID resolveUserId(User user) {
        if (user != null) {
            return user.getUserId();
        }

        UUID userId = null;

        boolean isPlayReferrerReceived = EnginePreferences.getInstance(this.context).isInstallReferrerProcessed();
        boolean isSmartLinkReceived = EnginePreferences.getInstance(this.context).prefs.getBoolean("processedPendingSmartLink", false);
        String appVersion = EnginePreferences.getInstance(this.context).getAppVersion();
        // Wait up to 10 seconds for the install referrer or a pending smart link
        int waitDuration = 0;
        // The loop runs only when the stored app version is empty and neither the install referrer
        // nor the pending smart link was processed. It sleeps in 50 ms steps while waitDuration
        // counts up to 10000, which is 200 steps.
        while (TextUtils.isEmpty(appVersion) && !isPlayReferrerReceived && !isSmartLinkReceived && waitDuration < 10000) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                Log.i("ENGAGE-RegistrationImpl", "Error waiting for Google Play Referrer", e);
            }
            waitDuration += 50;
        }
        // Also waits for smart-link processing before reading the ids it may produce.
        SmartLinkImpl.waitForProcessing();
        if (user == null) {
            // A null id and the empty UUID both count as no referrer, so only then is the
            // temporary smart-link id tried.
            if (EnginePreferences.getInstance(this.context).getReferrerUserId() == null || EngageUtil.emptyUuid().equals(EnginePreferences.getInstance(this.context).getReferrerUserId())) {
                if (!TextUtils.isEmpty(EnginePreferences.getInstance(this.context).getStringOrEmpty("temporarySmartLinkUserId"))) {
                    String key = "temporarySmartLinkUserId";
                    // UUID.fromString throws IllegalArgumentException on a malformed string. This
                    // propagates to the registration task, which broadcasts FAILED.
                    userId = UUID.fromString(EnginePreferences.getInstance(this.context).getStringOrEmpty(key));
                    Log.i("ENGAGE-RegistrationImpl", String.format(Locale.US, "Registering with %s", new Object[]{key}));
                    String.format(Locale.US, "Registering with %s UserId=%s", new Object[]{key, userId});
                }
            } else {
                userId = EnginePreferences.getInstance(this.context).getReferrerUserId();
                Log.i("ENGAGE-RegistrationImpl", "Registering with referred userId");
                String.format(Locale.US, "Registering with referred UserId=%s", new Object[]{userId});
            }
        }
        return userId;
    }

    /**
     * Returns a fresh mutable map parsed from "updateStateQueue", or an empty map when the key is
     * empty or any parsing step throws. Callers change it and then write it back themselves.
     */
    final Map<String, EngageRegistrationEvent> getFailedStateQueue() {
        Map<String, EngageRegistrationEvent> failedStateQueue = new HashMap();
        EnginePreferences.getInstance(this.context);
        if (!TextUtils.isEmpty(EnginePreferences.getInstance(this.context).getStringOrEmpty("updateStateQueue"))) {
            try {
                EnginePreferences.getInstance(this.context);
                String cachedQueueString = EnginePreferences.getInstance(this.context).getStringOrEmpty("updateStateQueue");
                JSONObject queueJson = new JSONObject(cachedQueueString);
                String.format(Locale.US, "Failed State Queue=%s", new Object[]{queueJson});
                // On Android, names() returns null for an empty JSON object. The resulting
                // exception is caught, so "{}" also yields an empty map.
                for (int i = 0; i < queueJson.names().length(); i++) {
                    // Each stored value is turned back into an event through
                    // EngageRegistrationEvent.parse.
                    EngageRegistrationEvent event = EngageRegistrationEvent.parse(queueJson.getString(queueJson.names().getString(i)));
                    failedStateQueue.put(queueJson.names().getString(i), event);
                }
                return failedStateQueue;
            } catch (Exception e) {
                Log.e("ENGAGE-RegistrationImpl", "Error getting failed update state queue ", e);
            }
        }
        return new HashMap();
    }

    /**
     * Hands each queued entry to Engage.updateState, with active true for LOGOUT and false for
     * DEREGISTRATION. Any other event is skipped but still dropped. The stored key is removed once
     * every entry has been handed over.
     */
    @Override
    public void retryFailedStateUpdates() {
        Map<String, EngageRegistrationEvent> failedStateQueue = getFailedStateQueue();
        if (failedStateQueue.size() > 0) {
            List<String> userIds = new ArrayList<>(failedStateQueue.keySet());
            // The id list and the map shrink together. Each pass takes the first id and removes it
            // from both, so the loop runs once per entry. Example: two queued users give two
            // passes.
            while (failedStateQueue.size() > 0) {
                String userId = userIds.get(0);
                EngageRegistrationEvent failedStateEvent = failedStateQueue.get(userId);
                String.format("Retrying Logout/De-registration: %s", userId);
                if (EngageRegistrationEvent.LOGOUT.equals(failedStateEvent)) {
                    Engage.updateState(UUID.fromString(userId), failedStateQueue.get(userId), true);
                } else if (EngageRegistrationEvent.DEREGISTRATION.equals(failedStateEvent)) {
                    Engage.updateState(UUID.fromString(userId), failedStateQueue.get(userId), false);
                }
                userIds.remove(0);
                failedStateQueue.remove(userId);
            }
            EnginePreferences.getInstance(this.context);
            // Whole-key removal also drops entries whose event was neither LOGOUT nor
            // DEREGISTRATION.
            EnginePreferences.getInstance(this.context).remove2("updateStateQueue");
        }
    }
}
