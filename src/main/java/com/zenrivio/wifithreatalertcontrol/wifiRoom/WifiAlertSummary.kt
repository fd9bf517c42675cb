/*
 * Room entity for wifi_alerts_table, holding one row per received date with counts of alerts
 * received and ignored. It is Parcelable so it can be passed between Android components.
 */
package com.zenrivio.wifithreatalertcontrol.wifiRoom

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import kotlinx.android.parcel.Parcelize
import java.util.Date

/**
 * The Date primary key is stored as milliseconds via DateConverters, so two summaries with the
 * same millisecond value share one row.
 */
@Parcelize
@Entity(tableName = "wifi_alerts_table")
@TypeConverters(DateConverters::class)
data class WifiAlertSummary(
        @PrimaryKey
        @ColumnInfo(name = "wifiAlertReceivedDate")
        val wifiAlertReceivedDate: Date,

        @ColumnInfo(name = "wifiAlertReceivedCount")
        val wifiAlertReceivedCount: Int,

        @ColumnInfo(name = "wifiAlertIgnoredCount")
        val wifiAlertIgnoredCount: Int
) : Parcelable
