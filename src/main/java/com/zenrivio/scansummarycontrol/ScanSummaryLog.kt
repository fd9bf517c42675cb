/*
 * Holds one scan log entry: completion time, summary text and threat count.
 */
package com.zenrivio.scansummarycontrol

class ScanSummaryLog(val timeMillis: Long, val description:String, val threatCount:String)
