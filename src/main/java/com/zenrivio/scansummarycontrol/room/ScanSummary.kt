/*
 * Room entity for one completed scan, stored in scan_complete_table and made parcelable.
 */
package com.zenrivio.scansummarycontrol.room

import android.os.Parcelable

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import kotlinx.android.parcel.Parcelize

/**
 * The completion timestamp is the primary key, so inserting a second row with an equal timestamp
 * fails.
 */
@Parcelize @Entity(tableName = "scan_complete_table")
data class ScanSummary(
    @PrimaryKey @ColumnInfo(name = "scanCompleteTimeStamp") val scanCompletedTime: Long = 0,
    @ColumnInfo(name = "scanSummary") val scanCompleted:String,
    @ColumnInfo(name = "threatCount") val threatCount:String) : Parcelable
