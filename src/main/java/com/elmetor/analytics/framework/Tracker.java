/*
 * Collects string key/value pairs for one tracking hit and sends them out once, when finish is
 * called. If the global context is not yet initialized, finish queues the tracker instead of
 * dispatching it. Dispatch caches user-attribute hits and merges the cached user attributes under
 * the tracker's own keys. It then lets the attach manager add metadata, runs enrichment when any
 * provider data was requested, and optionally hashes the values. Finally it passes the tracker to
 * the broadcaster, which reads the result through getData.
 */
package com.elmetor.analytics.framework;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.attach.IAttachManager;
import com.elmetor.analytics.framework.broadcast.IBroadcaster;
import com.elmetor.analytics.framework.broadcast.ITrackingItem;
import com.elmetor.analytics.framework.enrich.EnrichmentManager;
import com.elmetor.analytics.framework.enrich.IEnrichmentItem;
import com.elmetor.analytics.framework.hashing.HashingManager;
import com.elmetor.analytics.framework.userattribute.UserAttributeCaching;
import com.elmetor.analytics.framework.utility.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class Tracker implements ITrackingItem, IEnrichmentItem {
    protected Context mContext = null;
    /**
     * Maps an enrichment provider name to the values requested from it; filled lazily through
     * getEnrichmentData, and enrich only runs when at least one provider key exists.
     */
    protected final Map<String, Set<String>> enrichmentData = new HashMap<String, Set<String>>();
    public static final String TAG = "Broadcaster";
    private final EnrichmentManager enricher;
    private Map<String, String> parameters = new HashMap<String, String>();
    /**
     * Cleared by finish once the tracker has been queued or handled, so every later finish call
     * returns false.
     */
    private boolean open = true;

    /**
     * @param context application context
     */
    @Deprecated
    protected Tracker(Context context) {
        mContext = context;
        // Resolved once at construction from the global context; if it is null, enrich does
        // nothing for this tracker.
        enricher = getEnricher();
    }

    protected Tracker() {
        enricher = getEnricher();
    }

    /**
     * Attach the metadata provided by the attach manager, if any.
     */
    private Map<String, String> attachMetadata(Map<String, String> data) {
        IAttachManager attachManager = AnalyticsContext.getContext().getAttachManager();
        return attachManager == null ? data : attachManager.attachData(data);
    }

    /**
     * Merge the parameters of {@link Tracker} over the given user attributes.
     */
    private Map<String, String> mergeData(Map<String, String> data1, Map<String, String> data2) {
        Map<String, String> mergeData = new HashMap<String, String>();
        // data2 goes in first and data1 second, so data1 wins on a shared key: if both hold
        // "name", the tracker's own value is kept.
        mergeData.putAll(data2);
        mergeData.putAll(data1);
        return mergeData;
    }

    /**
     * Dispatch the {@link #parameters} to broadcast dispatch.
     */
    void dispatch(AnalyticsContext context) {
        UserAttributeCaching lUserCaching = context.getUserAttributeCaching();
        // A user-attribute hit is cached without its hit_type key, so later hits of any type pick
        // these values up through the merge below.
        if ("User_Attribute".equals(parameters.get("hit_type"))) {
            Map<String, String> userattributes = new HashMap<String, String>(parameters.size());
            userattributes.putAll(parameters);
            userattributes.remove("hit_type");
            lUserCaching.addAllToCache(userattributes);
        }
        // parameters is replaced with new maps here and after attaching, so getData returns
        // whatever map the attach manager produced.
        parameters = mergeData(parameters, lUserCaching.getAllUserAttribute());
        parameters = attachMetadata(parameters);
        enrich();
        if (AnalyticsContext.getContext().isDebug()) {
            LogUtils.D(TAG, "before::" + new JSONObject(parameters).toString());
        }
        // Hashing runs after the debug log, so the logged values are the unhashed ones.
        if (AnalyticsContext.getContext().isHashed()) {
            HashingManager hashingManager = AnalyticsContext.getContext().getHashingManager();
            if (hashingManager != null) {
                hashingManager.applyHash(parameters, true);
            }
        }
        IBroadcaster broadcaster = context.getBroadcaster();
        // The broadcaster receives the tracker itself and reads the final values through getData.
        if (broadcaster != null)
            broadcaster.broadcast(this);
    }

    /**
     * Finish method for the build of particular tracker for broadcaster
     */
    public boolean finish() {
        //Not allow next trying to finish the object.
        if (!open) {
            return false;
        }
        AnalyticsContext context = AnalyticsContext.getContext();
        if (context.isEnable()) {
            // With no parameters, finish returns false but leaves open set, so data can still be
            // added and finish called again.
            if (parameters.size() <= 0)
                return false;
            //Add to pending array list if  SDK is not initialize.
            if (!context.isInitialized()) {
                // The tracker is queued for later, and finish reports false even though the hit
                // was accepted.
                context.addPendingTrackingItem(this);
                open = false;
                if (AnalyticsContext.getContext().isDebug()) {
                    LogUtils.D(TAG, "before SDK Not Initialized::" + new JSONObject(parameters).toString());
                }
                return false;
            }
            dispatch(context);
        }
        // Also reached when the context is disabled: nothing is sent, yet finish returns true and
        // the tracker is closed.
        open = false;
        return true;
    }

    protected Tracker add(String key, String value) {
        // An empty key or a null value is silently ignored.
        if (!TextUtils.isEmpty(key) && value != null) {
            //avoid replace queue time
            if (key.equals("__queue_time_milliseconds") && this.parameters.containsKey("__queue_time_milliseconds")) {
                //do nothing.
            } else {
                this.parameters.put(key, value);
            }
        }
        return this;
    }

    protected Tracker add(Map<String, String> value) {
        // The key is removed from the caller's own map, so the argument is changed by this call.
        if (value.containsKey("__queue_time_milliseconds") && this.parameters.containsKey("__queue_time_milliseconds")) {
            value.remove("__queue_time_milliseconds");
        }
        this.parameters.putAll(value);
        return this;
    }

    @Override
    public Map<String, String> getData() {
        // Returns the live map, so changes made by a caller, such as hashing, affect the tracker's
        // data.
        return parameters;
    }

    protected EnrichmentManager getEnricher() {
        AnalyticsContext context = AnalyticsContext.getContext();
        return context.getEnrichmentManager();
    }

    @Override
    public Set<String> getEnrichmentData(String enrichmentProvider) {
        // Creates an empty set on first request; callers add to the returned set, which is the one
        // stored.
        if (!enrichmentData.containsKey(enrichmentProvider)) {
            enrichmentData.put(enrichmentProvider, new HashSet<String>());
        }
        return enrichmentData.get(enrichmentProvider);
    }

    private void enrich() {
        if (enricher != null && enrichmentData != null && enrichmentData.size() > 0) {
            enricher.enrich(this);
        }
    }
}
