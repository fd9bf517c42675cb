/*
 * Deletes every calendar event row under the key "calendar", one at a time by _ID. It reports
 * deleted/total after each deletion.
 */
package com.renratro.android.wipe.task;

import android.content.Context;

import com.renratro.android.wipe.callback.WipeTaskListener;

/**
 * Wipe category 8: the calendar events.
 */
public class DeleteCalendar extends WipeTask
{
    public DeleteCalendar(Context context, int startId, WipeTaskListener listener)
    {
        super(context, startId, listener);
    }

    @Override
    protected void wipe()
    {
        deleteRows("calendar", android.provider.CalendarContract.Events.CONTENT_URI, android.provider.CalendarContract.Events._ID);
    }
}
