/*
 * Collects user attributes as a USER_ATTRIBUTE tracker, keeps the last sent set in
 * UserAttributesStorage, and sends a new set only when it differs from the stored one. The add
 * override drops entries with an empty key or value, so only non-empty pairs reach the comparison
 * in finish. attach copies the stored attributes into a caller's map, clear wipes storage on a
 * background coroutine, and triggerContextChange hands a single change to a new ContextTracker.
 */
package com.zenrivio.solnovik.api.trackers

import android.text.TextUtils
import android.util.Log

import com.zenrivio.solnovik.AnalyticsContext
import com.zenrivio.solnovik.api.Keys
import com.zenrivio.solnovik.api.store.UserAttributesStorage
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class UserAttributes : Tracker() {
    private val isEnabled = true

    init {
        // Runs at construction, so the store already holds the type entry before any caller adds
        // attributes.
        add(Keys.TYPE.value, AnalyticsTrackerType.USER_ATTRIBUTE.value)
    }

    private var userAttributesStorage: UserAttributesStorage = UserAttributesStorage()

    /**
     * Entries with the same key in the caller's map are overwritten by stored values; stored null
     * values are skipped.
     */
    fun attach(dict: HashMap<String, String>) {
        val storedContextDict: HashMap<String, String> = userAttributesStorage.getStore()
        for (key in storedContextDict.keys) {
            val data = storedContextDict[key]
            if (data != null) {
                dict[key] = data
            }
        }
    }

    /**
     * Returns before storage is cleared, so a finish called right afterwards may still compare
     * against the old stored attributes.
     */
    internal fun clear() {
        GlobalScope.launch(Dispatchers.IO) {
            userAttributesStorage.clearStore()
        }
    }

    fun dataSet(dataSetName: String?): UserAttributes {
        if (!TextUtils.isEmpty(dataSetName)) {
            getEnrichmentData(DATA_SET).add(dataSetName!!)
        }
        return this
    }

    public override fun add(userAttributes: Map<String, String>): UserAttributes {
        super.add(userAttributes)
        return this
    }

    /**
     * TextUtils.isEmpty counts null as empty, so add("plan", "") and add("plan", null) both leave
     * the store unchanged.
     */
    override fun add(key: String, value: String?): UserAttributes {
        if (!TextUtils.isEmpty(key)) {
            if (!TextUtils.isEmpty(value)) {
                super.add(key, value)
            }
        }
        return this
    }

    override fun finish(): Boolean {
        AnalyticsLogging.d(TAG, "Finish with $store")
        // Returns false and sends nothing until the analytics context reports that initialization
        // has started.
        if (!AnalyticsContext.instance.isInitStarted) {
            AnalyticsLogging.e(TAG, "Analytics SDK not yet initialized")
            return false
        }
        // The current store is persisted before the identifier entries are re-added and the event
        // is sent; an unchanged set returns true without sending.
        if (userAttributesStorage.getStore() != store) {
            userAttributesStorage.set(store)
            add(Keys.TYPE.value, AnalyticsTrackerType.USER_ATTRIBUTE.value)
            add(Keys.UNIQUE_IDENTIFIER.value, "analytics_common_context")
            return super.finish()
        } else {
            Log.d("no new userAttribute", "no new userAttribute")
            return true
        }
    }

    fun triggerContextChange(key: String, oldValue: String, newValue: String) {
        ContextTracker().send(key, oldValue, newValue)
    }

    companion object {
        private val TAG = UserAttributes::class.java.simpleName
        private const val DATA_SET = "DataSet"
    }
}
