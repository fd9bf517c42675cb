/*
 * Names hibernation status codes 0 to 5; fromValue throws NoSuchElementException for any other
 * code.
 */
package com.zenrivio.fragments

enum class HibernationStatus(val value:Int) {
    ERROR(0), FEATURE_NOT_AVAILABLE(1), DISABLED(2), API_30_BACKPORT(3), API_30(4), API_31(5);

    companion object {
        fun fromValue(intValue:Int): HibernationStatus  = values().first {intValue == it.value }
    }
}
