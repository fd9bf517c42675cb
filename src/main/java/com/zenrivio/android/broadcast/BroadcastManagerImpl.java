/*
 * Keeps a registry of named in-process broadcasts and delivers them to registered receivers on the
 * UI thread. Entries come from manifest receivers that carry an mfe.bc.name meta-data value,
 * loaded lazily on first use, or are created when a subscription names an unknown broadcast.
 * Subscriptions hold either a receiver class name, instantiated per delivery, or a receiver
 * instance, and are kept in descending filter priority. sendBroadcast snapshots an entry's
 * subscriptions under the entries lock and posts a PendingDispatch that invokes matching receivers
 * and then the optional result receiver. For entries marked dynamic, the manifest component is
 * enabled or disabled as subscriptions come and go. RegistrationAgents queued by addItem are
 * loaded once, in initialize.
 */
package com.zenrivio.android.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.android.concurrent.UIThreadHandler;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.GenericDelegable;
import com.zenrivio.android.inflater.Inflater;
import com.zenrivio.android.utils.Reflection;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class BroadcastManagerImpl extends GenericDelegable
        implements BroadcastManager, Inflater.Parent<Object> {
    private static final String KEY = "mfe.bc";
    private static final String TAG = "BroadcastManagerImpl";
    /**
     * Meta-data keys read from each manifest receiver: a '|'-separated list of broadcast names, an
     * optional forced ordering, and whether the component is toggled with its subscriptions.
     */
    private static final String TAG_NAME = "mfe.bc.name";
    private static final String TAG_ORDERED = "mfe.bc.ordered";
    private static final String TAG_DYNAMIC_REGISTRATION = "mfe.bc.dynamic";

    /**
     * Each entry appears here once, and this collection is the lock for it and entriesByName. A
     * single null element marks "manifest already loaded, nothing found" so loading is not
     * retried.
     */
    private final Collection<BroadcastEntry> entries = new LinkedList<>();
    /**
     * Several keys can map to one entry: the receiver's class name plus each name listed in its
     * meta-data.
     */
    private final Map<String, BroadcastEntry> entriesByName = new HashMap<>();
    /**
     * Filled by addItem before initialization and emptied by initialize after each agent has
     * loaded.
     */
    private final Collection<RegistrationAgent> pendingAgents = new LinkedList<>();

    /**
     * A null filter matches every intent and counts as priority 0.
     */
    private static abstract class Subscription {
        private final IntentFilter filter;

        Subscription(@Nullable IntentFilter filter) {
            this.filter = filter;
        }

        int getPriority() {
            return filter != null ? filter.getPriority() : 0;
        }

        /**
         * IntentFilter.match returns a negative code on mismatch, so any value of 0 or more counts
         * as a match; TAG is passed as the log tag.
         */
        boolean matches(Intent intent, String type) {
            return (filter == null)
                    || (filter.match(intent.getAction(),
                    type,
                    intent.getScheme(),
                    intent.getData(),
                    intent.getCategories(),
                    TAG) >= 0);
        }

        /**
         * Identity used both to skip duplicate deliveries within one dispatch and to find
         * subscriptions to unregister.
         */
        abstract Object getKey();

        abstract BroadcastReceiver createReceiver(Context context) throws Exception;
    }

    private static class ClassSubscription extends Subscription {
        private final String receiverClass;

        private ClassSubscription(@NonNull String className, @Nullable IntentFilter filter) {
            super(filter);
            receiverClass = className;
        }

        /**
         * Loads the class through the context's class loader and calls its no-argument constructor
         * on every delivery, so no receiver state carries over between broadcasts.
         */
        public BroadcastReceiver createReceiver(Context context) throws Exception {
            return (BroadcastReceiver) context.getClassLoader().loadClass(receiverClass).newInstance();
        }

        @Override
        public String getKey() {
            return receiverClass;
        }

        @Override
        public String toString() {
            return "ClassSubscription { mReceiverClass = " + receiverClass + "}";
        }
    }

    /**
     * Delivers to the same object every time; its key is the instance itself, so unregistering
     * compares by the receiver's equals.
     */
    private static class InstanceSubscription extends Subscription {
        private final BroadcastReceiver receiver;

        InstanceSubscription(@NonNull BroadcastReceiver instance, @Nullable IntentFilter filter) {
            super(filter);
            receiver = instance;
        }

        @Override
        public BroadcastReceiver createReceiver(Context context) throws Exception {
            return receiver;
        }

        @Override
        public BroadcastReceiver getKey() {
            return receiver;
        }

        @Override
        public String toString() {
            return "InstanceSubscription { mReceiverInstance = " + receiver + "}";
        }
    }

    private static class BroadcastEntry {
        /**
         * Sorts by descending priority: for priorities 10 and 0 the result is -(10 - 0) = -10, so
         * the priority-10 subscription comes first.
         */
        final SnapshotList<Subscription> subscriptions = new SnapshotArrayList<>(new Comparator<Subscription>() {
            @Override
            public int compare(Subscription c1, Subscription c2) {
                return -(c1.getPriority() - c2.getPriority());
            }
        });
        final String componentName;
        /**
         * Manifest android:enabled value at load time; setComponentEnabled uses it to decide when
         * the default state is enough.
         */
        final boolean enabledInManifest;
        final boolean dynamic;
        /**
         * Null leaves ordering to the caller of sendBroadcast; a non-null value overrides the
         * caller's flag.
         */
        final Boolean ordered;

        BroadcastEntry(String componentName,
                       boolean enabledInManifest,
                       boolean dynamic,
                       Boolean ordered) {
            this.componentName = componentName;
            this.enabledInManifest = enabledInManifest;
            this.dynamic = dynamic;
            this.ordered = ordered;
        }

        @Override
        public String toString() {
            return "BroadcastEntry { "
                    + "componentInManifest = " + componentName
                    + ", enabledInManifest = " + enabledInManifest
                    + ", dynamic = " + dynamic
                    + ", ordered = " + ordered + " }";
        }
    }

    /**
     * One delivery pass, built on the sending thread and run on the UI thread. If the same
     * receiver class or instance appears in several subscriptions, only the first matching one in
     * priority order is invoked.
     */
    private static class PendingDispatch implements Runnable {
        private final Context context;
        private final Intent intent;
        private final boolean ordered;
        private final String resolvedType;
        private final Set<Object> delivered = new HashSet<>();

        private final Collection<Subscription> subscriptions;
        // Optional result receiver to get information about the final result of the
        // broadcast after all other receivers have run.
        private final BroadcastReceiver resultReceiver;
        private final BroadcastReceiver.PendingResult pendingResult;

        PendingDispatch(Context context,
                        Intent intent,
                        boolean ordered,
                        Collection<Subscription> subscriptions,
                        BroadcastReceiver resultReceiver) {
            this.context = context;
            this.intent = intent;
            this.ordered = ordered;
            // Resolved once so every filter match in run uses the same MIME type.
            this.resolvedType = intent.resolveTypeIfNeeded(context.getContentResolver());
            // A single PendingResult is shared by every receiver and the result receiver. Result
            // values and the abort flag set through one receiver are therefore seen by the
            // receivers after it.
            this.pendingResult = newPendingResult();
            this.subscriptions = subscriptions;
            this.resultReceiver = resultReceiver;
        }

        @Override
        @MainThread
        public void run() {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "Dispatch pending broadcast:" + intent.toUri(0));
            }
            for (Subscription subscription : subscriptions) {
                if (!delivered.contains(subscription.getKey())
                        && subscription.matches(intent, resolvedType)) {
                    delivered.add(subscription.getKey());
                    try {
                        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                            Tracer.d(TAG, "Invoke subscription: " + subscription);
                        }
                        BroadcastReceiver instance = subscription.createReceiver(context);
                        invokeReceiver(instance, context, intent, pendingResult);
                        // Abort is honoured only for ordered dispatch. Breaking skips the
                        // remaining subscriptions but not the result receiver below.
                        if (ordered && instance.getAbortBroadcast()) {
                            Tracer.d(TAG, "Broadcast aborted.");
                            break;
                        }
                    } catch (Exception ex) {
                        // A failing receiver, or a class that cannot be loaded, is logged, and the
                        // loop goes on to the next subscription.
                        Tracer.w(TAG, "Invoke subscription", ex);
                    }
                }
            }
            if (resultReceiver != null) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "Invoke result receiver: " + resultReceiver);
                }
                invokeReceiver(resultReceiver, context, intent, pendingResult);
            }
        }

        // Creates a PendingResult through its hidden constructor, whose signature depends on the API level
        private static BroadcastReceiver.PendingResult newPendingResult() {
            // The three branches differ only in the constructor's trailing parameters: nine
            // arguments on M and later, eight from JELLY_BEAN_MR1, seven before. If reflection
            // fails, null is returned and receivers run without a pending result.
            BroadcastReceiver.PendingResult result = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    result = Reflection.newInstance(BroadcastReceiver.PendingResult.class, new Class[]{
                            int.class, String.class, Bundle.class, int.class, boolean.class, boolean.class,
                            IBinder.class, int.class, int.class},
                            Activity.RESULT_OK, null, null, 1,
                            true, false, null, 0, 0);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    result = Reflection.newInstance(BroadcastReceiver.PendingResult.class, new Class[]{
                            int.class, String.class, Bundle.class, int.class, boolean.class, boolean.class,
                            IBinder.class, int.class},
                            Activity.RESULT_OK, null, null, 1,
                            true, false, null, 0);
                } else {
                    result = Reflection.newInstance(BroadcastReceiver.PendingResult.class, new Class[]{
                            int.class, String.class, Bundle.class, int.class, boolean.class, boolean.class,
                            IBinder.class},
                            Activity.RESULT_OK, null, null, 1,
                            true, false, null);
                }
            } catch (Exception ex) {
                Tracer.w(TAG, "newPendingResult()", ex);
            }
            return result;
        }

        /**
         * setPendingResult is reached by reflection; if it fails, the failure is logged and
         * onReceive is still called.
         */
        private static void invokeReceiver(BroadcastReceiver instance,
                                           Context context,
                                           Intent intent,
                                           BroadcastReceiver.PendingResult result) {
            if (result != null) {
                try {
                    Reflection.invokeMethod(instance, "setPendingResult",
                            new Class[]{BroadcastReceiver.PendingResult.class}, result);
                } catch (Exception ex) {
                    Tracer.w(TAG, "invokeReceiver()", ex);
                }
            }
            instance.onReceive(context, intent);
        }
    }

    public BroadcastManagerImpl(Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        // Agents load before super.initialize, so the registrations they make exist once
        // initialization completes; clearing the list prevents a second load.
        for (RegistrationAgent agent : pendingAgents) {
            agent.load(this);
        }
        pendingAgents.clear();
        super.initialize();
    }

    @Override
    public String getName() {
        return KEY;
    }

    @Override
    public void onFinishInflate() {
    }

    @Override
    public void addItem(Object item) {
        initializationCheck(false);
        if (item instanceof RegistrationAgent) {
            // Items are only queued here; their registrations happen in initialize.
            pendingAgents.add((RegistrationAgent) item);
        } else if (Tracer.isLoggable(TAG, Log.WARN)) {
            Tracer.w(TAG, "addItem() doesn't support " + item.getClass());
        }
    }

    @Override
    public void registerReceiver(String name, String className, IntentFilter filter) {
        addSubscription(name, new ClassSubscription(className, filter));
    }

    @Override
    public void registerReceiver(String name,
                                 BroadcastReceiver instance,
                                 IntentFilter filter) {
        addSubscription(name, new InstanceSubscription(instance, filter));
    }

    @Override
    public void unregisterReceiver(String className) {
        // The temporary subscription only supplies the key to match, so its null filter is never
        // used.
        removeSubscription(new ClassSubscription(className, null));
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver instance) {
        removeSubscription(new InstanceSubscription(instance, null));
    }

    @Override
    public void sendBroadcast(String name,
                              Intent intent,
                              boolean ordered,
                              BroadcastReceiver resultReceiver) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "sendBroadcast(" + name + ", " + intent.toUri(0) + ", " + ordered + ")");
        }

        Collection<Subscription> subscriptions;
        // Loading, lookup and snapshotting happen under the lock. The posted dispatch works on the
        // snapshot, so later register or unregister calls do not change a delivery already queued.
        synchronized (entries) {
            loadManifestEntries();
            BroadcastEntry entry = entriesByName.get(name);
            if (entry != null) {
                subscriptions = entry.subscriptions.getSnapshot();
                if (entry.ordered != null) {
                    ordered = entry.ordered;
                }
                if (subscriptions.isEmpty()) {
                    // A dynamic entry with no subscribers has its component turned off, or reset
                    // to its manifest default if the manifest already disables it.
                    if (entry.dynamic) {
                        setComponentEnabled(entry.componentName, entry.enabledInManifest, false);
                    }
                    Tracer.d(TAG, "No subscriptions found.");
                }
            } else {
                Tracer.d(TAG, "No entries found.");
                subscriptions = Collections.emptyList();
            }
            // Nothing is posted when there are no subscriptions and no result receiver.
            if (!subscriptions.isEmpty() || resultReceiver != null) {
                UIThreadHandler.post(new PendingDispatch(getContext(),
                        intent,
                        ordered,
                        subscriptions,
                        resultReceiver));
            }
        }
    }

    private void addSubscription(String name, Subscription subscription) {
        synchronized (entries) {
            loadManifestEntries();
            BroadcastEntry entry = entriesByName.get(name);
            if (entry == null) {
                // An entry created on the fly has no component and is not dynamic, so
                // setComponentEnabled is never reached with its null component name.
                entry = new BroadcastEntry(null, true, false, null);
                entries.add(entry);
                entriesByName.put(name, entry);
            }
            if ((1 == entry.subscriptions.add(subscription))
                    && entry.dynamic) {
                setComponentEnabled(entry.componentName, entry.enabledInManifest, true);
            }
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "addSubscription: " + name + ", " + entry + ", " + subscription);
            }
        }
    }

    /**
     * No broadcast name is given, so every entry is scanned and a matching key is removed wherever
     * it appears.
     */
    private void removeSubscription(Subscription subscription) {
        Object key = subscription.getKey();
        synchronized (entries) {
            for (BroadcastEntry entry : entries) {
                // Skips the null sentinel that loadManifestEntries may have added.
                if (entry != null) {
                    boolean found = false;
                    // Iterating a snapshot allows removal from the live list inside the loop.
                    for (Subscription old : entry.subscriptions.getSnapshot()) {
                        if (old.getKey().equals(key)) {
                            found = (0 == entry.subscriptions.remove(old));
                            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                                Tracer.d(TAG, "removeSubscription: " + entry + ", " + old);
                            }
                        }
                    }
                    if (found && entry.dynamic) {
                        setComponentEnabled(entry.componentName, entry.enabledInManifest, false);
                    }
                }
            }
        }
    }

    /**
     * Runs only while entries is empty; the null sentinel added at the end keeps a failed or empty
     * load from querying PackageManager again. Example: meta-data "a | b|" registers the
     * receiver's class name, "a" and "b", and the empty piece after the last '|' is dropped.
     */
    private void loadManifestEntries() {
        if (!entries.isEmpty()) {
            return;
        }
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(),
                    PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_META_DATA
                            | PackageManager.GET_RECEIVERS);
            for (ActivityInfo info : packageInfo.receivers) {
                if (info.metaData == null) {
                    continue;
                }
                String names = info.metaData.getString(TAG_NAME);
                if (TextUtils.isEmpty(names)) {
                    continue;
                }
                Boolean ordered = info.metaData.containsKey(TAG_ORDERED)
                        ? info.metaData.getBoolean(TAG_ORDERED) : null;
                // Without the meta-data key an entry is treated as dynamic.
                boolean dynamic = info.metaData.getBoolean(TAG_DYNAMIC_REGISTRATION, true);

                BroadcastEntry entry = new BroadcastEntry(info.name,
                        info.enabled,
                        dynamic,
                        ordered);
                entries.add(entry);
                entriesByName.put(info.name, entry);

                String[] nameStrings = names.split("\\|");
                for (String str : nameStrings) {
                    str = str.trim();
                    if (str.length() > 0) {
                        entriesByName.put(str, entry);
                    }
                }

                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "Added manifest entry: [" + names + "], " + entry);
                }
            }
        } catch (Exception ex) {
            Tracer.w(TAG, "loadEntriesFromManifest()", ex);
        }
        if (entries.isEmpty()) {
            entries.add(null);
        }
    }

    /**
     * The desired state becomes DEFAULT when it equals the manifest value, so the manifest setting
     * applies again. For example, manifest enabled=false with enabled=true gives ENABLED.
     * PackageManager is written only when the desired state differs from the current one, and
     * DONT_KILL_APP keeps the process running.
     */
    private void setComponentEnabled(String component, boolean enabledInManifest, boolean enabled) {
        ComponentName componentName = new ComponentName(getContext().getPackageName(), component);
        int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        if (enabled == enabledInManifest) {
            state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        } else if (enabled) {
            state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        if (state != getContext().getPackageManager().getComponentEnabledSetting(componentName)) {
            getContext().getPackageManager().setComponentEnabledSetting(componentName,
                    state,
                    PackageManager.DONT_KILL_APP);
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "set component[" + component + "] to [" + enabled + "]");
            }
        }
    }
}
