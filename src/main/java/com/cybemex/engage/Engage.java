package com.cybemex.engage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point: initialises it with the app's API key, resolves opened smart links,
 * registers users for pushes and in-app messages, takes the pushes and tokens of its FCM service
 * and runs the SDK's network tasks one after another on its own thread.
 */
public final class Engage {
    private static Engage instance;
    private static Context appContext;
    static boolean engageEnabled;
    private static String apiKey;
    private static String broadcastReferrer;
    private static SmartLinkCallback smartLinkCallback;
    private static String pushToken;
    private static boolean registering;
    /** A layout of the app's own for the overlay message; 0 keeps the SDK's. */
    static int fullScreenLayoutId;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** A unit of SDK work, with the kind of request it makes. */
    static final class EngageTask implements Runnable {
        Runnable runnable;
        Constants.Engage.RequestType jobType = Constants.Engage.RequestType.NONE;

        EngageTask(Runnable runnable) {
            this.runnable = runnable;
        }

        /** The runnable is set afterwards. */
        EngageTask(Constants.Engage.RequestType jobType) {
            this.jobType = jobType;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Exception e) {
                Log.e("ENGAGE", "Task " + jobType + " failed", e);
            }
        }
    }

    private Engage() {
    }

    public static synchronized void init(Context context, String key) {
        appContext = context.getApplicationContext();
        apiKey = key;
        EnginePreferences.getInstance(appContext).init(appContext);
        if (instance == null) {
            instance = new Engage();
        }
        // The in-app messages are shown over the activity in front, and polled for when the app
        // comes to the front (registered once however often the SDK is started).
        if (appContext instanceof Application) {
            Application application = (Application) appContext;
            application.unregisterActivityLifecycleCallbacks(EngageActivityLifecycleCallbacks.getInstance());
            application.registerActivityLifecycleCallbacks(EngageActivityLifecycleCallbacks.getInstance());
        }
        engageEnabled = true;
    }

    private static RegistrationService registrationService() {
        return new RegistrationImpl(appContext);
    }

    /** Registers the user (a null id: the server gives one) in the given state. */
    static void register(UUID userId, EngageUserState state) {
        if (isShutdown()) {
            return;
        }
        User user = userId != null ? EnginePreferences.getInstance(appContext).getUser(userId) : null;
        registrationService().register(appContext, userId, state, user, getExternalUserId(), null);
    }

    /** Registers the user again, so the server learns what changed (push token, push setting, versions). */
    static void refreshRegistration(UUID userId, EngageUserState state) {
        register(userId, state);
    }

    /** Registers every stored user again. */
    static void refreshRegistration() {
        List<User> users = EnginePreferences.getInstance(appContext).getUsers();
        if (users != null) {
            for (User user : users) {
                register(user.getUserId(), user.getRegistrationState());
            }
        }
    }

    /** Logs a stored user out (active) or deregisters it (not active). */
    static void unregisterUser(UUID userId, EngageRegistrationEvent event, boolean active) {
        if (EnginePreferences.getInstance(appContext).getUser(userId) != null) {
            updateState(userId, event, active);
        }
    }

    /** Sends the user's new state to the server; a failed update is queued there for a retry. */
    static void updateState(UUID userId, EngageRegistrationEvent event, boolean active) {
        if (isShutdown()) {
            return;
        }
        User user = EnginePreferences.getInstance(appContext).getUser(userId);
        if (user == null) {
            user = new User();
            user.userId = userId;
        }
        registrationService().updateState(appContext, user, event, active);
    }

    static void setRegistering(boolean value) {
        registering = value;
    }

    /** The FCM token last handed to the SDK, or null. */
    static String getPushToken() {
        return pushToken;
    }

    static boolean isShutdown() {
        return !engageEnabled;
    }

    /** A push from the SDK's FCM service: its data is the SDK's payload. */
    static void onFCMMessageReceived(Context context, RemoteMessage message) {
        if (isShutdown()) {
            return;
        }
        new NotificationImpl(context.getApplicationContext()).onExtras(message.getData());
    }

    /** A new FCM token: kept, and the stored users are registered again with it. */
    static void onFCMTokenRefresh(Context context, String token) {
        pushToken = token;
        if (!isShutdown()) {
            refreshRegistration();
        }
    }

    /** Points the SDK at another API server (an HTTPS URL). */
    public static void setProxyUrl(String proxyUrl) {
        EngageUtil.setProxyUrl(proxyUrl);
    }

    /** Looks up the smart link that opened the activity and hands it (or the error) to the callback. */
    public static void handleSmartLink(Activity activity, Intent intent, SmartLinkCallback callback) {
        smartLinkCallback = callback;
        SmartLinkImpl impl = new SmartLinkImpl(activity);
        SmartLinkImpl.processing = true;
        EngageTask task = new EngageTask(new SmartLinkRetrievalTask(impl, intent.getData(), intent, callback));
        task.jobType = Constants.Engage.RequestType.SMARTLINK;
        enqueueTask(task);
    }

    static void enqueueTask(EngageTask task) {
        executor.execute(task);
    }

    /** The store's install referrer, kept for the first run's install tracking and deferred smart link. */
    static void onInstallReferrer(String referrer) {
        broadcastReferrer = referrer;
    }

    static Engage getInstance() {
        return instance;
    }

    static Context getAppContext() {
        return appContext;
    }

    static String getApiKey() {
        return apiKey;
    }

    static String getBroadcastReferrer() {
        return broadcastReferrer;
    }

    static SmartLinkCallback getSmartLinkCallback() {
        return smartLinkCallback;
    }

    /** The SDK tracks user data unless the app turns it off; this app never does. */
    static boolean isUserTrackingEnabled() {
        return true;
    }

    /** The app gives the SDK no user id of its own. */
    static String getExternalUserId() {
        return null;
    }

    /** A tracked install or update; the app registers no listener for it, so it is only logged. */
    final void onInstall(AppInstall appInstall) {
        Log.i("ENGAGE", "App install tracked: " + appInstall.toJson());
    }
}
