package com.zenrivio.activities.identity.delegate

import android.content.Context
import com.zenrivio.verizon.settings.VerizonSettings
import com.zenrivio.wsstorage.SettingsStore

/**
 * Which identity flow a user gets: a user without a premium licence gets the free one-time
 * basic scan (a breach count) where the basic tier is on; a premium user gets paid monitoring.
 */
class DarkWebBasicScan(private val settings: VerizonSettings) {

    fun isBasicUser(context: Context): Boolean = !SettingsStore.getInstance(context).isPremiumUser()

    fun isBasicScan(context: Context): Boolean = settings.isBasicTierEnabled && isBasicUser(context)

    /** True until the user has enrolled once. */
    fun isFirstEnrollment(context: Context): Boolean = settings.firstEnrollTime == 0L

    /** The basic tier is switched on. */
    fun isBasicScanEnabled(): Boolean = settings.isBasicTierEnabled

    /** The user could have the basic scan: no premium licence. */
    fun isBasicScanSupported(context: Context): Boolean = isBasicUser(context)

    /** A basic-scan user who never enrolled is sent to enrolment. */
    fun shouldLaunchEnrollment(context: Context): Boolean = isBasicScan(context) && isFirstEnrollment(context)
}
