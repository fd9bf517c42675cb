package com.cybemex.engage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point: initialises it with the app's API key, resolves opened smart links and
 * runs the SDK's network tasks one after another on its own thread.
 */
public final class Engage {
    private static Engage instance;
    private static Context appContext;
    static boolean engageEnabled;
    private static String apiKey;
    private static String broadcastReferrer;
    private static SmartLinkCallback smartLinkCallback;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** A unit of SDK work, with the kind of request it makes. */
    static final class EngageTask implements Runnable {
        final Runnable runnable;
        Constants.Engage.RequestType jobType = Constants.Engage.RequestType.NONE;

        EngageTask(Runnable runnable) {
            this.runnable = runnable;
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
        engageEnabled = true;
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
