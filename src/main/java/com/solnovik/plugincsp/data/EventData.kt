package com.solnovik.plugincsp.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * eventId is nullable so that new rows can pass null and let Room assign the rowid.
 */
@Entity(tableName = "TableEvent")
data class EventData( @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "rowid") val eventId:Int?, @ColumnInfo(name = "ProfileName")val profileName:String, @ColumnInfo(name = "EventData")val eventData: String) {
}
