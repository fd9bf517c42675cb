/*
 * Holds the key-value store that every tracker fills and sends. The add calls write into store,
 * and finish hands the whole map to the AnalyticsContext job queue once initialization has
 * started. A separate map of named string sets holds enrichment data, created on demand.
 */
package com.zenrivio.solnovik.api.trackers

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.zenrivio.solnovik.AnalyticsContext
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging

/**
 * Base class in which data from all the trackers stored
 */


abstract class Tracker {
    private val tagName = Tracker::class.java.simpleName
    protected val store = HashMap<String, String>()
    protected val enrichmentData = mutableMapOf<String, MutableSet<String>>()
    private val isEnabled = true
    protected var mContext: Context? = null

    @Deprecated("")
    protected constructor(context: Context?) {
        mContext = context
    }

    protected constructor()

    private fun mergeEventMapWithAttrMap(
        eventMap: Map<String, String>,
        attrMap: Map<String, String>
    ): Map<String, String> {
        // The attribute map is copied first so event values win on a shared key, e.g. attr a=1 and
        // event a=2 give a=2.
        val map = HashMap<String, String>()
        map.putAll(attrMap)
        map.putAll(eventMap)
        return map
    }

    private fun enrichData() {
    }

    open fun add(key: String, value: String?): Tracker? {
        // Empty keys and null values are dropped, but an empty string value is kept.
        if (!TextUtils.isEmpty(key) && value != null) {
            store[key] = value
        }
        return this
    }

    /**
     * Copies every entry without the checks of the single-entry add.
     */
    protected open fun add(data: Map<String, String>): Tracker? {
        store.putAll(data)
        return this
    }

    open fun finish(): Boolean {
        // Before initialization nothing is queued and false is returned.
        if (!AnalyticsContext.instance.isInitStarted) {
            Log.d(tagName, "!init")
            AnalyticsLogging.e(tagName, "Analytics SDK not yet initialized")
            return false
        }
        AnalyticsContext.instance.getJobQueue().enqueue(store)
        return true
    }

    fun getEnrichmentData(enrichmentSetName: String): MutableSet<String> {
        // Creates the set on first request. The returned set is the one held in the map, so
        // changes to it persist.
        if (!enrichmentData.containsKey(enrichmentSetName)) {
            enrichmentData[enrichmentSetName] = HashSet()
        }
        return enrichmentData[enrichmentSetName]!!
    }

    private fun attachDefaults(data: Map<String, String>): Map<String, String> {
        return data
    }

    companion object {
        const val TAG = "Broadcaster"
    }
}
