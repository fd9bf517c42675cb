package com.zenrivio.identity.utils.storage

import android.content.Context
import android.text.format.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** Shows the identity server's dates (yyyy-MM-dd, optionally with a time) in the device's date format. */
object StorageHelper {
    fun maskAsset(context: Context, serverDate: String?): String {
        if (serverDate.isNullOrEmpty()) return ""
        return try {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(serverDate.take(10))
            DateFormat.getDateFormat(context).format(date!!)
        } catch (e: ParseException) {
            serverDate
        }
    }

    /** When an analytics hit was made: milliseconds since the epoch. */
    fun getHitCreationTime(): String = System.currentTimeMillis().toString()
}
