/*
 * Reads every stored Wi-Fi alert summary row once, when constructed, and hands the rows out as
 * WifiAlertSummaryLog objects. The database lookup, the repository and the list snapshot are all
 * set up in init.
 */
package com.zenrivio.wifithreatalertcontrol

import android.content.Context
import com.zenrivio.engagement.AidlEventsDatabase
import com.zenrivio.wifithreatalertcontrol.wifiRoom.WifiAlertSummary
import com.zenrivio.wifithreatalertcontrol.wifiRoom.WifiAlertSummaryRepository

class WifiThreatAlertControl(context: Context) {

    public val TAG= WifiThreatAlertControl::class.java.simpleName

    private var applicationContext: Context? = context.applicationContext
    private val alertSummaryRepository : WifiAlertSummaryRepository
    private val wifiAlerts: List<WifiAlertSummary>

    init {
        val alertSummaryDao = AidlEventsDatabase.getInstance(context).wifiAlertSummaryDao()
        alertSummaryRepository = WifiAlertSummaryRepository(alertSummaryDao)
        // The repository has already run its query, so this list is fixed at construction and rows
        // inserted later do not appear.
        wifiAlerts = alertSummaryRepository.allWifiAlerts
    }

    /**
     * Copies each row field by field, in stored order; with no rows, it returns an empty list.
     */
    fun getWifiAlertList(): List<WifiAlertSummaryLog> {
        val logList = ArrayList<WifiAlertSummaryLog>()

        if (!wifiAlerts.isNullOrEmpty()) {
            for (alertSummary in wifiAlerts) {
              logList.add(
                  WifiAlertSummaryLog(alertSummary.wifiAlertReceivedDate, alertSummary.wifiAlertReceivedCount,
                          alertSummary.wifiAlertIgnoredCount))
            }
        }

        return logList
    }
}
