package com.zenrivio.pdc.impl.profile

import android.os.Build

import com.zenrivio.android.debug.McLog
import com.zenrivio.sdk.pdc.PDCUserProfileService

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Calendar
import java.util.Locale

/**
 * Date of birth built from a string in <i>2021-02-18</i> format.
 *
 * @param year Numeric representation of the year eg. 2021
 * @param month Numeric representation of the month eg. 6 for June
 * @param date Numeric representation of the date in month eg. 14
 */
class DOBExt private constructor(year: Int, month: Int, date: Int): PDCUserProfileService.PDCDob(year, month, date) {

    companion object {
        /**
         * Creates the new instance of the class with the date represented by the string
         * of <i>2021-02-18</i> format.
         *
         * @param date Represents the date of birth in <i>2021-02-18</i> format.
         * @return An instance of this class or <i>null</i> if parsing fails.
         */
        fun getNewInstance(date: String): DOBExt? {
            // java.time exists only from API 26 (O); older devices go straight to the
            // SimpleDateFormat path below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val localDate = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                    val dob = DOBExt(localDate.year, localDate.monthValue, localDate.dayOfMonth)
                    McLog.d("pdc.UserProfile", "DOB Received:$date, formatted:$dob")
                    return dob
                } catch (e: DateTimeParseException) {
                    McLog.w("pdc.UserProfile", "Date:$date parse time exception:${e.message}")
                }
            }

            // Also reached when the java.time parse above fails. SimpleDateFormat is lenient by
            // default, so input rejected there can still succeed here, e.g. "2021-13-01" rolls
            // over to January 2022.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            try {
                val myDate = sdf.parse(date)
                if (myDate != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = myDate
                    // Calendar.MONTH is 0-based, so +1 matches the 1-12 monthValue used above,
                    // e.g. February: 1 + 1 = 2.
                    val dob = DOBExt(calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1,
                            calendar[Calendar.DAY_OF_MONTH])
                    McLog.d("pdc.UserProfile", "DOB Received:$date, sdf-formatted:$dob")
                    return dob;
                }
                return null;
            } catch (e: ParseException) {
                McLog.w("pdc.UserProfile", "Date:$date parse exception:${e.message}")
                return null;
            }
        }
    }
}
