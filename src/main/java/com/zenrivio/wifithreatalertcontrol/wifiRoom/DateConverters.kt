/*
 * Room converters that store a Date as its epoch-millisecond Long and turn it back, passing null
 * through in both directions.
 */
package com.zenrivio.wifithreatalertcontrol.wifiRoom

import androidx.room.TypeConverter
import java.util.Date

class DateConverters {
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }
}
