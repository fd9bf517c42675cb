/*
 * Plain holder for one threat's type and its detected and resolved timestamps.
 */
package com.zenrivio.threathistorycontrol

class ThreatHistoryLog(
    val threatType: String,
    val detectedTimeStamp: Long,
    val resolvedTimeStamp: Long
)
