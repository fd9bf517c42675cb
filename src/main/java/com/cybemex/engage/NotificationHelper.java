/*
 * Decides whether a notification payload has expired, using an absolute expiration date or else a
 * lifetime in seconds counted from when the payload was received.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class NotificationHelper {

    public static boolean isExpired(BasePayload2 payload) {

        // A payload without content counts as expired, while one without an expiration, or with
        // neither a date nor positive seconds, never expires.
        if (payload.getContent() == null) {
            return true;
        }
        boolean result = false;
        Calendar calendar = Calendar.getInstance();
        long expiration = 0L;
        if (payload.getContent().expiration != null) {

            Date date = payload.getContent().expiration.date;
            int seconds = payload.getContent().expiration.seconds;

            if (date != null || seconds > 0) {
                // A missing date falls through to the seconds-based expiration
                try {
                    // A null date makes setTime throw, which sends control to the seconds branch;
                    // when a date exists, the seconds are ignored.
                    calendar.setTime(date);
                    expiration = calendar.getTimeInMillis();

                } catch (Exception e) {
                    Log.w("ENGAGE-NotificationHelp",
                            "Failed to parse expiration date. Attempting to parse expiration seconds");
                    try {
                        // A payload received at 1,000,000 ms with 3600 seconds expires at
                        // 1,000,000 + 3,600,000 = 4,600,000 ms.
                        expiration = payload.receivedTimestamp + TimeUnit.SECONDS.toMillis(seconds);
                    } catch (Exception se) {
                        Log.e("ENGAGE-NotificationHelp",
                                "Failed to parse expiration date and seconds", se);
                    }
                }
                // The check is strict, so a payload is still live at the exact expiration
                // millisecond.
                if (System.currentTimeMillis() > expiration) {
                    String expirationDate = Constants.Engage.dateFormat.format(
                            new Date(expiration));
                    String receivedDate = Constants.Engage.dateFormat.format(
                            new Date(payload.receivedTimestamp));

                    String.format(Locale.US,
                            "Notification TransactionId=%s expired at Date=%s, ReceivedDate=%s",
                            payload.transactionId,
                            expirationDate,
                            receivedDate);
                    Log.i("ENGAGE-NotificationHelp", "Notification has expired");
                    result = true;
                }
            }
        }
        return result;
    }
}
