/*
 * A process-wide singleton that holds the analytics switches and the managers that each hit passes
 * through before a broadcaster sends it. Track.initialize feeds it a configuration. Trackers
 * finished earlier are queued with addPendingTrackingItem and dispatched once initialize has built
 * every manager. Until then, the manager getters return null and isInitialized is false.
 * initialize and addPendingTrackingItem share the instance lock.
 */
package com.elmetor.analytics.framework;

import android.content.Context;

import com.elmetor.analytics.framework.attach.AttachDefaults;
import com.elmetor.analytics.framework.attach.IAttachManager;
import com.elmetor.analytics.framework.broadcast.IBroadcaster;
import com.elmetor.analytics.framework.broadcast.LogBroadcaster;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.deviceinfo.DeviceInformationStore;
import com.elmetor.analytics.framework.enrich.EnrichmentManager;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.hashing.HashingManager;
import com.elmetor.analytics.framework.userattribute.UserAttributeCaching;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the analytics library: its configuration and the managers that a finished tracker
 * passes through before a broadcaster sends it.
 */
public final class AnalyticsContext {
    /**
     * Created eagerly; getContext always returns this same instance.
     */
    private static final AnalyticsContext INSTANCE = new AnalyticsContext();

    /**
     * Trackers finished before initialisation. The list is emptied under the lock when initialize
     * runs.
     */
    private final List<Tracker> pending = new ArrayList<>();
    /**
     * Starts as true, so analytics stays enabled unless the configuration says otherwise.
     */
    private boolean enable = true;
    private boolean initialized;
    private boolean debug;
    private HashingManager hashingManager;
    private IAttachManager attachManager;
    private EnrichmentManager enrichmentManager;
    private UserAttributeCaching userAttributeCaching;
    private DeviceInformationStore deviceInformationStore;
    private IBroadcaster broadcaster;

    private AnalyticsContext() {
    }

    public static AnalyticsContext getContext() {
        return INSTANCE;
    }

    /**
     * Reads the configuration ("enabled", "debug", "hashKeys", "datasets", "broadcaster"), builds
     * the managers, then sends the trackers finished before.
     */
    public void initialize(Context context, IConfiguration configuration) throws InitializationException {
        List<Tracker> queued;
        synchronized (this) {
            // Only the exact text "false" disables; a missing key or "no" leaves analytics
            // enabled. debug works the other way: only "true" turns it on.
            enable = !"false".equals(configuration.getValue("enabled"));
            debug = "true".equals(configuration.getValue("debug"));
            String hashKeys = configuration.getValue("hashKeys");
            // For example, "email, phone" splits into "email" and " phone", and HashingManager
            // trims each key before use. Without the key there is no hashing, and isHashed reports
            // false.
            hashingManager = hashKeys == null ? null : new HashingManager(hashKeys.split(","));
            deviceInformationStore = new DeviceInformationStore(context);
            attachManager = new AttachDefaults(System.currentTimeMillis())::attachData;
            // A bad data-set entry here, or a bad broadcaster class below, throws before
            // initialized is set, so the queued trackers stay pending.
            enrichmentManager = new EnrichmentManager(context, configuration.getConfigurations("datasets"));
            userAttributeCaching = new UserAttributeCaching(context);
            broadcaster = createBroadcaster(context, configuration.getConfiguration("broadcaster"));
            initialized = true;
            // The queue is copied and cleared under the lock, then dispatched outside it, so each
            // queued tracker is sent once.
            queued = new ArrayList<>(pending);
            pending.clear();
        }
        for (Tracker tracker : queued) {
            tracker.dispatch(this);
        }
    }

    private IBroadcaster createBroadcaster(Context context, IConfiguration configuration) throws InitializationException {
        // With no broadcaster node or no "class" key, each hit is logged instead.
        String type = configuration == null ? null : configuration.getValue("class");
        if (type == null) {
            return new LogBroadcaster();
        }
        try {
            // The named class needs a public (Context, IConfiguration) constructor. It receives
            // the broadcaster node itself, so its own settings sit beside "class".
            return (IBroadcaster) Class.forName(type).getConstructor(Context.class, IConfiguration.class)
                    .newInstance(context, configuration);
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Failures to load, look up or construct the class, or a class of the wrong type, all
            // become one InitializationException that names the class.
            throw new InitializationException("Invalid configuration - broadcaster " + type, e);
        }
    }

    /**
     * Queued trackers are sent only by a later initialize call. A tracker added after initialize
     * has copied the queue waits for the next initialize.
     */
    public synchronized void addPendingTrackingItem(Tracker tracker) {
        pending.add(tracker);
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isHashed() {
        return hashingManager != null;
    }

    public HashingManager getHashingManager() {
        return hashingManager;
    }

    public IAttachManager getAttachManager() {
        return attachManager;
    }

    public EnrichmentManager getEnrichmentManager() {
        return enrichmentManager;
    }

    public UserAttributeCaching getUserAttributeCaching() {
        return userAttributeCaching;
    }

    public DeviceInformationStore getDeviceInformationStore() {
        return deviceInformationStore;
    }

    public IBroadcaster getBroadcaster() {
        return broadcaster;
    }
}
