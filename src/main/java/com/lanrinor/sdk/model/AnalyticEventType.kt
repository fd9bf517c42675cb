/*
 * Analytics event kinds, each with the string it sends as its type.
 */
package com.lanrinor.sdk.model

enum class AnalyticEventType(val eventTypeString: String) {
    CONNECT("connect"),
    RATING("rating")
}
