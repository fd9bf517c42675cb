package com.zenrivio.avthreats

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One detected threat, keyed by the infected item's location (table av_threat_summary).
 */
@Entity(tableName = "av_threat_summary")
data class AVThreatSummary(
    @ColumnInfo(name = "category") val category: String,
    @ColumnInfo(name = "infected_id") val infectedId: String,
    @ColumnInfo(name = "infected_name") val infectedName: String,
    @ColumnInfo(name = "element_name") val elementName: String,
    @ColumnInfo(name = "infected_content_type") val infectedContentType: String,
    @PrimaryKey @ColumnInfo(name = "infected_url") val infectedUrl: String,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "risk_level") val riskLevel: String,
    @ColumnInfo(name = "threat_type") val threatType: String,
    @ColumnInfo(name = "threat_variant") val threatVariant: String,
    @ColumnInfo(name = "threat_weight") val threatWeight: String,
    @ColumnInfo(name = "reported_time") val reportedTime: String
)
