/*
 * Room entity storing a failed analytics event's string value under a caller-supplied integer key.
 */
package com.lanrinor.sdk.persistence.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "failed_analytics_event_table")
data class FailedAnalyticsEvent(@PrimaryKey(autoGenerate = false)
                                var key: Int,
                                var value: String)
