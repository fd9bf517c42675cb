package com.zenrivio.sdk.pdc

/**
 * The personal data cleanup service's user profile: the parts of it that the profile code names.
 */
interface PDCUserProfileService {

    /** A date of birth: the year, the month (1-12) and the day of the month. */
    open class PDCDob(val year: Int, val month: Int, val date: Int) {
        override fun toString(): String = String.format("%04d-%02d-%02d", year, month, date)
    }
}
