/*
 * Wraps the DAO: it reads all rows once, when the repository is constructed, and exposes insert as
 * a suspend function.
 */
package com.zenrivio.wifithreatalertcontrol.wifiRoom

import androidx.annotation.WorkerThread

class WifiAlertSummaryRepository(private val wifiAlertSummaryDao: WifiAlertSummaryDao) {

    /**
     * Queried eagerly during construction and kept as a fixed list.
     */
    val allWifiAlerts: List<WifiAlertSummary> = wifiAlertSummaryDao.getAllWifiAlerts()

    @WorkerThread
    suspend fun insertWifiAlertEvent(wifiAlertSummary: WifiAlertSummary) {
        wifiAlertSummaryDao.insertWifiAlertDate(wifiAlertSummary)
    }
}
