/*
 * One row of threat_history_table, also Parcelable so it can be placed in a Bundle or Intent.
 */
package com.zenrivio.threathistorycontrol.room

import android.os.Parcelable

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import kotlinx.android.parcel.Parcelize

/**
 * The DAO queries use the column names detectedTimeStamp and resolvedTimeStamp, not the property
 * names. A timestamp of 0 is the default for a time that is not set.
 */
@Parcelize
@Entity(tableName = "threat_history_table")
data class ThreatHistorySummary(
    @PrimaryKey(autoGenerate = true)
    val id: Int,

    @ColumnInfo(name = "threatType")
    val threatType: String,

    @ColumnInfo(name = "threatRefId")
    val threatRefId: String,

    @ColumnInfo(name = "detectedTimeStamp")
    val threatDetectedTimestamp: Long = 0L,

    @ColumnInfo(name = "resolvedTimeStamp")
    val threatResolvedTimestamp: Long = 0L
) : Parcelable {
    //Id 0 lets Room auto generate the primary key
    constructor(threatType: String, threatId: String, threatDetectedTimestamp: Long, threatResolvedTimestamp: Long): this(0, threatType, threatId, threatDetectedTimestamp, threatResolvedTimestamp)
}
