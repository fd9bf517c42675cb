package com.zenrivio.identity.utils.storage

import android.content.Context

/**
 * Names the flow that a settings change comes from, for the settings store and analytics:
 * "onboarding" until the primary email is verified, then "settings".
 */
class FlowTriggerResolver {
    fun getTrigger(context: Context): String =
        if (IdentityStorage.getInstance(context).isMonitoringEnabled) "settings" else "onboarding"

    /** The email with its name masked but for the first letter: c***@example.org. */
    fun maskEmail(email: String?): String {
        if (email == null) return ""
        val at = email.indexOf('@')
        if (at <= 1) return email
        return email[0] + "*".repeat(at - 1) + email.substring(at)
    }

    fun buildFailureReason(message: String?, details: String?): String = "${message ?: ""}:${details ?: ""}"
}
