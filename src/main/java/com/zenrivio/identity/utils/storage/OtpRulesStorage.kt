package com.zenrivio.identity.utils.storage

import android.content.Context

/**
 * How often a code may be tried for one email: each try counts, up to MAX_TRIES until the email
 * is verified.
 */
class OtpRulesStorage(context: Context) {
    private val prefs = context.getSharedPreferences("identity_otp_rules", Context.MODE_PRIVATE)

    /** Counts a try for the email; false once it has had MAX_TRIES without being verified. */
    fun isWithinLimit(email: String): Boolean {
        val tries = prefs.getInt(email, 0)
        if (tries >= MAX_TRIES) return false
        prefs.edit().putInt(email, tries + 1).apply()
        return true
    }

    fun markVerified(email: String) {
        prefs.edit().remove(email).apply()
    }

    companion object {
        private const val MAX_TRIES = 5
    }
}
