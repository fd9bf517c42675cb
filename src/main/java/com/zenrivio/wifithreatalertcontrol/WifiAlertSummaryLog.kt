/*
 * Plain holder pairing an alert date with its received and ignored counts.
 */
package com.zenrivio.wifithreatalertcontrol

import java.util.Date

class WifiAlertSummaryLog (val alertDate: Date,
                              val wifiAlertReceivedCount: Int,
                              val wifiAlertIgnoredCount: Int)
