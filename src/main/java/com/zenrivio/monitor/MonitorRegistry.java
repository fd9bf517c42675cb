/*
 * Tracks the foreground app from accessibility events. The singleton registers itself with
 * MMSAccessibilityManager when built. It turns each window-state change into a TopAppInfo stamped
 * with the current monitor policy, stores it as the latest top app and passes it to every top-app
 * listener. When the accessibility service's status changes, it recomputes the policy and hands it
 * to every policy listener. Listeners are read from snapshots, so they can be added or removed
 * while a notification is running.
 */
package com.zenrivio.monitor;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;

/**
 * The app in front, as the accessibility service sees windows change, and the monitor policy;
 * listeners hear each new top app and each policy change.
 */
public final class MonitorRegistry implements MMSAccessibilityService.AccessibilityServiceListener {
    public interface TopAppListener {
        /** Returns whether the listener consumed the change (the value is not used further). */
        boolean onTopAppChanged(TopAppInfo topApp);
    }

    public interface PolicyChangeListener {
        void onMonitorPolicyChanged(AppMonitorPolicy.MonitorPolicy policy);
    }

    public static final class TopAppInfo {
        public final String packageName;
        public final ActivityManager.RunningTaskInfo taskInfo;
        public final AppMonitorPolicy.MonitorPolicy policy;

        /**
         * Only topActivity of the task info is set, from the event's package and class names. The
         * other fields keep their defaults.
         */
        TopAppInfo(String packageName, String className, AppMonitorPolicy.MonitorPolicy policy) {
            this.packageName = packageName;
            this.taskInfo = new ActivityManager.RunningTaskInfo();
            this.taskInfo.topActivity = new ComponentName(packageName, className);
            this.policy = policy;
        }
    }

    private static volatile MonitorRegistry sInstance;
    private final Context mContext;
    private final SnapshotList<TopAppListener> mTopAppListeners = new SnapshotArrayList<TopAppListener>();
    private final SnapshotList<PolicyChangeListener> mPolicyListeners = new SnapshotArrayList<PolicyChangeListener>();
    private volatile TopAppInfo mTopApp;

    private MonitorRegistry(Context context) {
        mContext = context.getApplicationContext();
        // Registration happens once, when the singleton is built. This class has no call that
        // unregisters it, so the registry keeps hearing events from then on.
        MMSAccessibilityManager.getInstance(mContext).registerListener(this);
    }

    public static MonitorRegistry getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MonitorRegistry.class) {
                if (sInstance == null) {
                    sInstance = new MonitorRegistry(context);
                }
            }
        }
        return sInstance;
    }

    public boolean isMonitoringEnabled() {
        return MonitorChecker.getInstance(mContext).isEnabled();
    }

    /** The last app seen in front; null before the first window change. */
    public TopAppInfo getTopAppInfo() {
        return mTopApp;
    }

    /** The priority orders nothing here: every listener hears every change. */
    public void addTopAppListener(TopAppListener listener, int priority) {
        // A listener already present is not added again, so it hears each change once.
        if (!mTopAppListeners.contains(listener)) {
            mTopAppListeners.add(listener);
        }
    }

    public void removeTopAppListener(TopAppListener listener) {
        mTopAppListeners.remove(listener);
    }

    public void registerPolicyListener(PolicyChangeListener listener) {
        if (!mPolicyListeners.contains(listener)) {
            mPolicyListeners.add(listener);
        }
    }

    public void unregisterPolicyListener(PolicyChangeListener listener) {
        mPolicyListeners.remove(listener);
    }

    @Override
    public void onAccessibilityEventReceived(AccessibilityEvent event) {
        // Only window-state changes that carry both names count. A content change inside the same
        // window, for example, leaves the top app untouched.
        if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED != event.getEventType()
                || null == event.getPackageName() || null == event.getClassName()) {
            return;
        }
        TopAppInfo top = new TopAppInfo(event.getPackageName().toString(), event.getClassName().toString(),
                AppMonitorPolicy.getInstance(mContext).getMonitorPolicy());
        // Stored before the listeners run, so a listener that calls getTopAppInfo already sees
        // this change.
        mTopApp = top;
        for (TopAppListener listener : mTopAppListeners.getSnapshot()) {
            listener.onTopAppChanged(top);
        }
    }

    @Override
    public void onAccessibilityServiceStatusChanged(boolean enabled) {
        // The enabled flag is not used; the policy is recomputed instead. Below Lollipop every
        // status change therefore still reports POLICY_GET_RUNNING_TASKS.
        AppMonitorPolicy.MonitorPolicy policy = AppMonitorPolicy.getInstance(mContext).getMonitorPolicy();
        for (PolicyChangeListener listener : mPolicyListeners.getSnapshot()) {
            listener.onMonitorPolicyChanged(policy);
        }
    }
}
