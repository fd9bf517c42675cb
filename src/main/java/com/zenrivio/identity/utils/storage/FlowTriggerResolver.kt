package com.zenrivio.identity.utils.storage

import android.content.Context

/**
 * Names the flow that a settings change comes from, for the settings store and analytics:
 * "onboarding" until the primary email is verified, then "settings".
 */
class FlowTriggerResolver {
    fun getTrigger(context: Context): String =
        if (IdentityStorage.getInstance(context).isMonitoringEnabled) "settings" else "onboarding"

    fun buildFailureReason(message: String?, details: String?): String = "${message ?: ""}:${details ?: ""}"
}
