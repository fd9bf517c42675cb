/*
 * Exposes the SDK's entry points as a singleton. initializeSDK must succeed first: clearContext,
 * the device ID getter and setAppInstallStatus each check AnalyticsContext.instance.isInitStarted
 * and otherwise return false or an empty string. The factory methods return fresh tracker builders
 * that callers fill and then finish.
 */
package com.zenrivio.solnovik.api

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.zenrivio.solnovik.AnalyticsContext
import com.zenrivio.solnovik.Logging.McLogBroadcaster
import com.zenrivio.solnovik.Logging.McPPLogger
import com.zenrivio.solnovik.api.trackers.EventTracker
import com.zenrivio.solnovik.api.trackers.ScreenTracker
import com.zenrivio.solnovik.api.trackers.UserAttributes
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging

/**
 * [Track] class is initializer of Analytics SDK
 */

object Track {
    private const val TAG = "Track"

    @Throws(InitializationException::class, PackageManager.NameNotFoundException::class)
    fun initializeSDK(context: Context?): Boolean {
        if (context == null) {
            throw InitializationException("Context is null")
        }
        val isInitStarted: Boolean = AnalyticsContext.instance.initialize(context)
        if (!isInitStarted) {
            AnalyticsLogging.e(TAG, "Init failed")
            throw InitializationException(
                "Init failed",
                "Analytics SDK initialization failed"
            )
        }
        return isInitStarted
    }

    fun userAttribute(): UserAttributes {
        return UserAttributes()
    }

    /**
     * Builds a new UserAttributes on each call, just as userAttribute does.
     */
    fun commonContext(): UserAttributes {
        return UserAttributes()
    }

    fun clearContext(): Boolean {
        return if (!AnalyticsContext.instance.isInitStarted) {
            Log.e("trk", "!init")
            AnalyticsLogging.e(TAG, "Analytics SDK not yet initialized in clearContext()")
            false
        } else {
            // Returns true as soon as the clear is launched on a background coroutine, so saved
            // attributes may still exist when this returns.
            UserAttributes().clear();
            true
        }
    }

    /**
     * A null screenName throws NullPointerException here instead of producing a tracker.
     */
    fun screen(screenName: String?): ScreenTracker {
        return ScreenTracker(screenName!!)
    }

    fun event(id: String?): EventTracker {
        return EventTracker(id)
    }

    /**
     * Returns an empty string both before initialization and when no device ID exists, so callers
     * cannot tell the two cases apart from the result.
     */
    fun getMoEngageId(): String {
        AnalyticsLogging.d(TAG, "Getting DeviceId")
        if (!AnalyticsContext.instance.isInitStarted) {
            AnalyticsLogging.e(TAG, "Analytics SDK not yet initialized")
            return ""
        }
        return AnalyticsContext.instance.getDeviceID() ?: ""
    }

    fun setAppInstallStatus(appInstallStatus: String): Boolean {
        AnalyticsLogging.d(TAG, "setAppInstallStatus with status $appInstallStatus")
        if (!AnalyticsContext.instance.isInitStarted) {
            AnalyticsLogging.e(TAG, "Analytics SDK not yet initialized")
            return false
        }
        AnalyticsContext.instance.getProfilePluginManager().setAppInstallStatus(appInstallStatus)
        return true
    }

    /**
     * Unlike the other calls, this needs no prior initialization.
     */
    fun setLogBroadcaster(logBroadcaster: McLogBroadcaster) {
        McPPLogger.setLogger(logBroadcaster)
    }
}
